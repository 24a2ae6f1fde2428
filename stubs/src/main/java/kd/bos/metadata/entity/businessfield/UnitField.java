// Stand-in for the host platform: measure unit field (design time).
package kd.bos.metadata.entity.businessfield;

public class UnitField extends BasedataField {
}
