// Stand-in for the host platform: DecimalField.
package kd.bos.metadata.entity.commonfield;

public class DecimalField {
}
