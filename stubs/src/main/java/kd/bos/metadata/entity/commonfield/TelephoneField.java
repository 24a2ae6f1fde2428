// Stand-in for the host platform: TelephoneField.
package kd.bos.metadata.entity.commonfield;

public class TelephoneField {
}
