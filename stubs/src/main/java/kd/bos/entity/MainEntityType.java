// Stand-in for the host platform: the runtime type of an entity or form, built from metadata/<number>.json.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MainEntityType extends EntityType {
    private final Map<String, IDataEntityProperty> allFields = new LinkedHashMap<>();
    private final Map<String, EntityType> allEntities = new LinkedHashMap<>();

    // Fields of the main entity and of all entries, by field key.
    public Map<String, IDataEntityProperty> getAllFields() {
        return allFields;
    }

    // The main entity (under its number) and its entries (under their keys).
    public Map<String, EntityType> getAllEntities() {
        return allEntities;
    }

    void registerField(String key, IDataEntityProperty property) {
        allFields.put(key, property);
    }

    void registerEntity(String key, EntityType type) {
        allEntities.put(key, type);
    }
}
