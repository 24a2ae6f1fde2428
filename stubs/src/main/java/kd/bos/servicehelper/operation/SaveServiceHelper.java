// Stand-in for the host platform: SaveServiceHelper, inserts or updates header, entries and multi base data.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.OrmEngine;

public class SaveServiceHelper {
    /** Saves the objects (new ones get their ids) and returns them. */
    public static Object[] save(DynamicObject[] dataEntities) {
        return OrmEngine.save(dataEntities);
    }
}
