// Stand-in for the host platform: a property of a DynamicObjectType; its value lives in the DynamicObject by name.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.DataEntityMetadata;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty extends DataEntityMetadata implements IDataEntityProperty {
    private DynamicObjectType parent;
    private Class<?> propertyType;
    private String tableGroup;

    public DynamicProperty() {
    }

    public DynamicProperty(String name, Class<?> propertyType) {
        setName(name);
        this.propertyType = propertyType;
    }

    @Override
    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    public void setPropertyType(Class<?> propertyType) {
        this.propertyType = propertyType;
    }

    @Override
    public String getTableGroup() {
        return tableGroup;
    }
}
