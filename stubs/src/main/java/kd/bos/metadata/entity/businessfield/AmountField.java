// Stand-in for the host platform: AmountField.
package kd.bos.metadata.entity.businessfield;

public class AmountField {
}
