// Stand-in for the host platform: reduced types of referenced entities (id and simple main fields), cached per number.
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RefEntityTypeCache {
    private static final Map<String, RefEntityType> TYPES = new ConcurrentHashMap<>();

    public static RefEntityType getRefEntityType(String number, boolean refresh) {
        RefEntityType type = refresh ? null : TYPES.get(number);
        if (type == null) {
            type = EntityMetadataCache.buildRefEntityType(number);
            TYPES.put(number, type);
        }
        return type;
    }
}
