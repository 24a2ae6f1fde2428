// Stand-in for the host platform: ParentBasedataProp.
package kd.bos.entity.property;

public class ParentBasedataProp {
}
