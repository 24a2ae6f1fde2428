// Stand-in for the host platform: GroupProp.
package kd.bos.entity.property;

public class GroupProp {
}
