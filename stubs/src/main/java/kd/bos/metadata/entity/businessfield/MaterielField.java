// Stand-in for the host platform: material field (design time).
package kd.bos.metadata.entity.businessfield;

public class MaterielField extends BasedataField {
}
