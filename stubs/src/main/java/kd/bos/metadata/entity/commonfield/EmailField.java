// Stand-in for the host platform: EmailField.
package kd.bos.metadata.entity.commonfield;

public class EmailField {
}
