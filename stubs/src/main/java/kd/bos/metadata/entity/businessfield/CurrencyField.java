// Stand-in for the host platform: CurrencyField.
package kd.bos.metadata.entity.businessfield;

public class CurrencyField {
}
