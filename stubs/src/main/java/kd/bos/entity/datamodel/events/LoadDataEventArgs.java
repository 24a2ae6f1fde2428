// Stand-in for the host platform: LoadDataEventArgs.
package kd.bos.entity.datamodel.events;

public class LoadDataEventArgs {
}
