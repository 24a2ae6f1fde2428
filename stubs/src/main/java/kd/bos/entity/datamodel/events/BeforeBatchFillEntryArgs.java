// Stand-in for the host platform: BeforeBatchFillEntryArgs.
package kd.bos.entity.datamodel.events;

public class BeforeBatchFillEntryArgs {
}
