// Stand-in for the host platform: currency field (design time).
package kd.bos.metadata.entity.businessfield;

public class CurrencyField extends BasedataField {
}
