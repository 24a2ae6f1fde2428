// Stand-in for the host platform: time field (design time).
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.IntegerProp;

public class TimeField extends Field<IntegerProp> {
}
