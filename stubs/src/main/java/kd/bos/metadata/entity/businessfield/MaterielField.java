// Stand-in for the host platform: MaterielField.
package kd.bos.metadata.entity.businessfield;

public class MaterielField {
}
