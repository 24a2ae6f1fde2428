// Stand-in for the host platform: ComboField.
package kd.bos.metadata.entity.commonfield;

public class ComboField {
}
