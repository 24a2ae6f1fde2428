// Stand-in for the host platform: ORM helpers (copying a data object).
package kd.bos.dataentity.utils;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class OrmUtils {
    /** Copy of the object with its entry rows copied too; referenced base data objects are shared. */
    public static Object clone(DynamicObject source, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        // onlyDbProperty is ignored, so every stored value is copied, while the platform's clone
        // copies only database-backed properties when it is true.
        return copy(source, clearPrimaryKeyValue);
    }

    private static DynamicObject copy(DynamicObject source, boolean clearPk) {
        DynamicObject target = new DynamicObject(source.getDynamicObjectType());
        Map<String, Object> values = target.getDataStorage();
        for (Map.Entry<String, Object> e : source.getDataStorage().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                DynamicObjectCollection copied = new DynamicObjectCollection(rows.getDynamicObjectType(), target);
                for (DynamicObject row : rows) {
                    DynamicObject r = copy(row, clearPk);
                    copied.add(r);
                }
                v = copied;
            }
            values.put(e.getKey(), v);
        }
        if (clearPk) {
            target.setPkValue(source.getPkValue() instanceof Number ? (Object) 0L : null);
        }
        return target;
    }
}
