// Stand-in for the host platform: IntegerField.
package kd.bos.metadata.entity.commonfield;

public class IntegerField {
}
