// Stand-in for the host platform: a simple (scalar) property: text, number, date, boolean, multilingual text.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;

public class DynamicSimpleProperty extends DynamicProperty {
    private boolean encrypt;
    private boolean primaryKey;

    public DynamicSimpleProperty() {
    }

    public DynamicSimpleProperty(String name, Class<?> propertyType) {
        super(name, propertyType);
    }

    public boolean isEncrypt() {
        return encrypt;
    }

    public void setEncrypt(boolean encrypt) {
        this.encrypt = encrypt;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }

    /** The value an unset property reads as: false / zero for boolean and number types, else null. */
    public Object getDefaultValue() {
        Class<?> t = getPropertyType();
        if (t == Boolean.class || t == boolean.class) {
            return Boolean.FALSE;
        }
        if (t == Long.class || t == long.class) {
            return 0L;
        }
        if (t == Integer.class || t == int.class) {
            return 0;
        }
        return t == BigDecimal.class ? BigDecimal.ZERO : null;
    }
}
