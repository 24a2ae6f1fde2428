// Stand-in for the host platform: UnitField.
package kd.bos.metadata.entity.businessfield;

public class UnitField {
}
