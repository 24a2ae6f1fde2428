// Stand-in for the host platform: combo field (design time).
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.ComboProp;

public class ComboField extends Field<ComboProp> {
}
