// Stand-in for the host platform: integer field (design time).
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.IntegerProp;

public class IntegerField extends Field<IntegerProp> {
}
