// Stand-in for the host platform: city field (design time).
package kd.bos.metadata.entity.businessfield;

public class CityField extends BasedataField {
}
