// Stand-in for the host platform: base of the design-time field items.
package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.entity.EntityItem;

public abstract class Field<T> extends EntityItem<T> {
}
