// Stand-in for the host platform: a data object whose values are kept by property name (case-insensitive).
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** The live value map, keyed by lower-case property name. */
    public Map<String, Object> getDataStorage() {
        return values;
    }

    public void beginInit() {
    }

    public void endInit() {
    }

    public Object get(String name) {
        String key = key(name);
        if (values.containsKey(key)) {
            return values.get(key);
        }
        DynamicProperty prop = type == null ? null : type.getProperty(name);
        if (prop instanceof DynamicCollectionProperty) {
            DynamicObjectCollection rows = new DynamicObjectCollection(
                    ((DynamicCollectionProperty) prop).getDynamicCollectionItemPropertyType(), this);
            values.put(key, rows);
            return rows;
        }
        if (key.endsWith("_id")) {
            Object ref = values.get(key.substring(0, key.length() - 3));
            if (ref instanceof DynamicObject) {
                return ((DynamicObject) ref).getPkValue();
            }
        }
        int dot = key.indexOf('.');
        if (dot > 0) {
            String head = key.substring(0, dot);
            String rest = key.substring(dot + 1);
            Object ref = get(head);
            if (ref instanceof DynamicObject) {
                return ((DynamicObject) ref).get(rest);
            }
            if (ref == null && "id".equals(rest)) {
                return values.get(head + "_id");
            }
        }
        return prop instanceof DynamicSimpleProperty ? ((DynamicSimpleProperty) prop).getDefaultValue() : null;
    }

    public void set(String name, Object value) {
        String key = key(name);
        DynamicProperty prop = type == null ? null : type.getProperty(name);
        if (prop instanceof DynamicComplexProperty) {
            if (value == null || value instanceof DynamicObject) {
                values.put(key, value);
                values.put(key + "_id", value == null ? null : ((DynamicObject) value).getPkValue());
            } else {
                values.put(key, null);
                values.put(key + "_id", value);
            }
            return;
        }
        if (prop != null && prop.getPropertyType() == ILocaleString.class && value != null && !(value instanceof ILocaleString)) {
            // plain text goes into the current language of the multilingual value; a map is taken as locale -> text
            Object old = values.get(key);
            LocaleString text = old instanceof ILocaleString ? LocaleString.fromMap((ILocaleString) old) : new LocaleString();
            if (value instanceof Map) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                    text.put(String.valueOf(e.getKey()), e.getValue() == null ? null : e.getValue().toString());
                }
            } else {
                text.setLocaleValue(value.toString());
            }
            value = text;
        }
        if (key.endsWith("_id")) {
            // a new id for a base data field drops the referenced object it no longer matches
            String base = key.substring(0, key.length() - 3);
            Object ref = values.get(base);
            if (ref instanceof DynamicObject && !String.valueOf(((DynamicObject) ref).getPkValue()).equals(String.valueOf(value))) {
                values.put(base, null);
            }
        }
        values.put(key, value);
    }

    public Object getPkValue() {
        return get(pkName());
    }

    public void setPkValue(Object pk) {
        set(pkName(), pk);
    }

    private String pkName() {
        DynamicProperty pk = type == null ? null : type.getPrimaryKey();
        return pk == null ? "id" : pk.getName();
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof DynamicObject) {
            Object pk = ((DynamicObject) v).getPkValue();
            return pk == null ? null : pk.toString();
        }
        return v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v == null || v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        return new LocaleString(v.toString());
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ENGLISH);
    }

    @Override
    public String toString() {
        return (type == null ? "DynamicObject" : type.getName()) + values;
    }
}
