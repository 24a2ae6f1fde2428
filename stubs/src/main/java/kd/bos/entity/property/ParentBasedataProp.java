// Stand-in for the host platform: base data field that points to the parent row of the same entity.
package kd.bos.entity.property;

public class ParentBasedataProp extends BasedataProp {
}
