// Stand-in for the host platform: BizDataEventArgs.
package kd.bos.entity.datamodel.events;

public class BizDataEventArgs {
}
