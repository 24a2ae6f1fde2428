// Stand-in for the host platform: ChangeData.
package kd.bos.entity.datamodel.events;

public class ChangeData {
}
