// Stand-in for the host platform: NameField.
package kd.bos.metadata.entity.businessfield;

public class NameField {
}
