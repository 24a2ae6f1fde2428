// Stand-in for the host platform: telephone field (design time).
package kd.bos.metadata.entity.commonfield;

public class TelephoneField extends TextField {
}
