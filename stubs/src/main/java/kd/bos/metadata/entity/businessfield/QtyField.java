// Stand-in for the host platform: quantity field (design time).
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.DecimalField;

public class QtyField extends DecimalField {
}
