// Stand-in for the host platform: CityField.
package kd.bos.metadata.entity.businessfield;

public class CityField {
}
