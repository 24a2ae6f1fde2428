// Stand-in for the host platform: the type of a DynamicObject: name, table (alias), properties, primary key.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.DataEntityMetadata;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType extends DataEntityMetadata implements IDataEntityType {
    private DynamicProperty modifyTimeProperty;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private final Map<String, DynamicProperty> byName = new HashMap<>();

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        setName(name);
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public void addProperty(DynamicProperty property) {
        DynamicProperty old = byName.put(key(property.getName()), property);
        if (old != null) {
            properties.remove(old);
        }
        properties.add(property);
        property.setParent(this);
    }

    public DynamicProperty getProperty(String name) {
        return name == null ? null : byName.get(key(name));
    }

    /** This type's property of that name, else the first one found in its entries (depth first). */
    public IDataEntityProperty findProperty(String name) {
        DynamicProperty p = getProperty(name);
        if (p != null) {
            return p;
        }
        for (IDataEntityProperty prop : properties) {
            if (prop instanceof DynamicCollectionProperty) {
                DynamicObjectType itemType = ((DynamicCollectionProperty) prop).getDynamicCollectionItemPropertyType();
                IDataEntityProperty found = itemType == null ? null : itemType.findProperty(name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The property marked as primary key, else the one named "id". */
    public DynamicProperty getPrimaryKey() {
        for (IDataEntityProperty p : properties) {
            if (p instanceof DynamicSimpleProperty && ((DynamicSimpleProperty) p).isPrimaryKey()) {
                return (DynamicProperty) p;
            }
        }
        return getProperty("id");
    }

    @Override
    public DynamicProperty getModifyTimeProperty() {
        return modifyTimeProperty;
    }

    public void setModifyTimeProperty(DynamicProperty modifyTimeProperty) {
        this.modifyTimeProperty = modifyTimeProperty;
    }

    public Object createInstance() {
        return new DynamicObject(this);
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ENGLISH);
    }
}
