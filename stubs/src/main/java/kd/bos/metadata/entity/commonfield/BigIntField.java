// Stand-in for the host platform: long integer field (design time).
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.LongProp;

public class BigIntField extends Field<LongProp> {
}
