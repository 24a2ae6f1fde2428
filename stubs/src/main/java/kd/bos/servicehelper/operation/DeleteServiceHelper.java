// Stand-in for the host platform: DeleteServiceHelper, deletes rows with their entries, texts and multi base data.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.OrmEngine;

public class DeleteServiceHelper {
    /** Deletes the entity's rows matching the filters; returns how many. */
    public static int delete(String entityName, QFilter[] filters) {
        return OrmEngine.delete(entityName, filters);
    }

    public static int delete(String entityName, Object[] pks) {
        return OrmEngine.delete(OrmEngine.type(entityName), pks);
    }

    public static int delete(IDataEntityType type, Object[] pks) {
        return OrmEngine.delete((DynamicObjectType) type, pks);
    }
}
