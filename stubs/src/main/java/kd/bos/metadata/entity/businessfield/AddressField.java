// Stand-in for the host platform: AddressField.
package kd.bos.metadata.entity.businessfield;

public class AddressField {
}
