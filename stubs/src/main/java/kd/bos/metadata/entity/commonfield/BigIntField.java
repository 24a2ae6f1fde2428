// Stand-in for the host platform: BigIntField.
package kd.bos.metadata.entity.commonfield;

public class BigIntField {
}
