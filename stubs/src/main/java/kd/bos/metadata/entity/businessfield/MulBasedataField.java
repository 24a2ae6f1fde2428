// Stand-in for the host platform: multi base data field (design time).
package kd.bos.metadata.entity.businessfield;

import kd.bos.entity.property.MulBasedataProp;
import kd.bos.metadata.entity.commonfield.Field;

public class MulBasedataField extends Field<MulBasedataProp> {
}
