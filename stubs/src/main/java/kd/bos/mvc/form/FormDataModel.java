// Stand-in for the host platform: the data model of a form over one DynamicObject of its entity type.
package kd.bos.mvc.form;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FormDataModel implements IDataModel {
    /** Who hears propertyChanged (the view, which passes it to its plugins). */
    public interface Listener {
        void beforePropertyChanged(PropertyChangedArgs e);

        void propertyChanged(PropertyChangedArgs e);
    }

    protected final MainEntityType type;
    protected final Map<String, Object> defaults;
    protected Listener listener;
    protected DynamicObject dataEntity;
    protected int initDepth;
    protected boolean dataChanged;
    protected final Map<String, Integer> currentRows = new HashMap<>();
    protected final Map<String, Object> contextVariables = new HashMap<>();

    public FormDataModel(MainEntityType type, Map<String, Object> defaults) {
        this.type = type;
        this.defaults = defaults == null ? new HashMap<String, Object>() : defaults;
    }

    public void setListener(Listener listener) { this.listener = listener; }

    @Override
    public MainEntityType getDataEntityType() { return type; }

    @Override
    public DynamicObject getDataEntity() { return dataEntity; }

    /**
     * The includeEntry flag is ignored in this stub and the same object always comes back, whereas
     * the platform's model takes the flag to decide whether entry rows are part of the returned
     * data.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) { return dataEntity; }

    @Override
    public void createNewData() {
        DynamicObject obj = new DynamicObject(type);
        applyDefaults(obj, type);
        createNewData(obj);
    }

    @Override
    public void createNewData(DynamicObject obj) {
        this.dataEntity = obj;
        currentRows.clear();
        dataChanged = false;
    }

    @Override
    public void load(Object pkValue) {
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(pkValue, type.getName());
        if (obj == null) {
            throw new IllegalArgumentException("no " + type.getName() + " with id " + pkValue);
        }
        createNewData(obj);
    }

    protected void applyDefaults(DynamicObject obj, DynamicObjectType t) {
        for (IDataEntityProperty p : t.getProperties()) {
            Object def = defaults.get(p.getName().toLowerCase());
            if (def != null) {
                obj.set(p.getName(), convert(p, def));
            } else if (p instanceof BooleanProp) {
                obj.set(p.getName(), Boolean.FALSE);
            }
        }
    }

    // ---- where a key lives

    protected IDataEntityProperty property(String key) {
        IDataEntityProperty p = type.findProperty(key);
        if (p == null && key.toLowerCase().endsWith("_id")) {
            p = type.findProperty(key.substring(0, key.length() - 3));
        }
        if (p == null) {
            throw new IllegalArgumentException("no field " + key + " in " + type.getName());
        }
        return p;
    }

    /** The entry key of a field, or null when it belongs to the header. */
    protected String entryOf(IDataEntityProperty p) {
        DynamicObjectType owner = (DynamicObjectType) p.getParent();
        if (owner == null || owner == type) {
            return null;
        }
        return owner.getName();
    }

    protected DynamicObject rowObject(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int index = row >= 0 ? row : getEntryCurrentRowIndex(entryKey);
        if (index < 0 || index >= rows.size()) {
            return null;
        }
        return rows.get(index);
    }

    // ---- values

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        int dot = key.indexOf('.');
        if (dot > 0 && isEntry(key.substring(0, dot))) {
            // "entry.field" (or "entry.id", the row's id) of an entry row
            DynamicObject owner = rowObject(key.substring(0, dot), row);
            return owner == null ? null : owner.get(key.substring(dot + 1));
        }
        IDataEntityProperty p = property(key);
        String entry = entryOf(p);
        DynamicObject owner = entry == null ? dataEntity : rowObject(entry, row);
        Object v = owner == null ? null : owner.get(key);
        if (v == null && owner != null && p instanceof BasedataProp && !key.equalsIgnoreCase(p.getName())) {
            // the id of an empty base data field: "" or 0 by the key type of the entity it refers to
            DynamicObjectType ref = ((BasedataProp) p).getComplexType();
            return ref != null && ref.getPrimaryKey() instanceof TextProp ? "" : (Object) 0L;
        }
        return v;
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        IDataEntityProperty p = property(key);
        String entry = entryOf(p);
        int index = entry == null ? -1 : (row >= 0 ? row : getEntryCurrentRowIndex(entry));
        DynamicObject owner = entry == null ? dataEntity : rowObject(entry, index);
        if (owner == null) {
            throw new IndexOutOfBoundsException("row " + row + " of " + entry);
        }
        if (!p.getName().equalsIgnoreCase(key)) {
            value = value == null ? null : load((BasedataProp) p, value);
        }
        Object old = owner.get(p.getName());
        Object now = convert(p, value);
        boolean changed = initDepth == 0 && !sameValue(old, now);
        PropertyChangedArgs args = changed && listener != null
                ? new PropertyChangedArgs(p, new ChangeData[]{new ChangeData(index, owner, old, now)}) : null;
        if (args != null) {
            listener.beforePropertyChanged(args);
        }
        owner.set(p.getName(), now);
        if (changed) {
            dataChanged = true;
        }
        if (args != null) {
            listener.propertyChanged(args);
        }
    }

    protected Object convert(IDataEntityProperty p, Object v) {
        if (p instanceof MulBasedataProp) {
            return mulBasedata((MulBasedataProp) p, v);
        }
        if (v == null) {
            return null;
        }
        if (p instanceof BasedataProp) {
            return v instanceof DynamicObject ? v : load((BasedataProp) p, v);
        }
        if (p instanceof BooleanProp) {
            if (v instanceof Boolean) {
                return v;
            }
            String s = v.toString().trim();
            return "1".equals(s) || "true".equalsIgnoreCase(s);
        }
        if (p instanceof IntegerProp) {
            return v instanceof Integer ? v : (v.toString().trim().isEmpty() ? null : new BigDecimal(v.toString().trim()).intValue());
        }
        if (p instanceof LongProp) {
            return v instanceof Long ? v : (v.toString().trim().isEmpty() ? null : new BigDecimal(v.toString().trim()).longValue());
        }
        if (p instanceof DecimalProp) {
            return v instanceof BigDecimal ? v : (v.toString().trim().isEmpty() ? null : new BigDecimal(v.toString().trim()));
        }
        if (p instanceof DateTimeProp) {
            return v instanceof Number ? new Date(((Number) v).longValue()) : v;
        }
        if (p instanceof MuliLangTextProp) {
            return v instanceof ILocaleString ? v : new LocaleString(v.toString());
        }
        if (p instanceof TextProp || p instanceof ComboProp) {
            return v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : v.toString();
        }
        return v;
    }

    /** The referenced object of a base data field by its id (an unknown id leaves the id alone). */
    protected Object load(BasedataProp p, Object id) {
        if (id instanceof DynamicObject) {
            return id;
        }
        if (id.toString().trim().isEmpty()) {
            return null;
        }
        Object pk = id;
        DynamicObjectType ref = p.getComplexType();
        if (ref != null && ref.getPrimaryKey() instanceof LongProp && !(id instanceof Long)) {
            pk = Long.valueOf(id.toString().trim());
        }
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(pk, p.getBaseEntityId());
        return obj == null ? pk : obj;
    }

    protected DynamicObjectCollection mulBasedata(MulBasedataProp p, Object v) {
        DynamicObjectType rowType = p.getDynamicCollectionItemPropertyType();
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, dataEntity);
        List<Object> items = new ArrayList<>();
        if (v instanceof Object[]) {
            for (Object o : (Object[]) v) {
                items.add(o);
            }
        } else if (v instanceof Collection) {
            items.addAll((Collection<?>) v);
        } else if (v != null) {
            items.add(v);
        }
        BasedataProp ref = (BasedataProp) rowType.getProperty("fbasedataid");
        for (Object item : items) {
            if (item instanceof DynamicObject && ((DynamicObject) item).getDataEntityType() == rowType) {
                rows.add((DynamicObject) item);
                continue;
            }
            DynamicObject row = rows.addNew();
            row.set("fbasedataid", item == null ? null : load(ref, item));
        }
        return rows;
    }

    protected boolean sameValue(Object a, Object b) {
        return Objects.equals(key(a), key(b));
    }

    private Object key(Object v) {
        if (v instanceof DynamicObject) {
            Object pk = ((DynamicObject) v).getPkValue();
            return pk == null ? v : String.valueOf(pk);
        }
        if (v instanceof DynamicObjectCollection) {
            Set<Object> ids = new LinkedHashSet<>();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                Object ref = row.get("fbasedataid");
                ids.add(key(ref == null ? row : ref));
            }
            return ids;
        }
        return v;
    }

    // ---- entries

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        IDataEntityProperty p = type.findProperty(entryKey);
        if (!(p instanceof DynamicCollectionProperty)) {
            throw new IllegalArgumentException("no entry " + entryKey + " in " + type.getName());
        }
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entryKey.toLowerCase());
        if (row != null && row < getEntryRowCount(entryKey)) {
            return row;
        }
        return getEntryRowCount(entryKey) > 0 ? 0 : -1;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey.toLowerCase(), row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return insertEntryRow(entryKey, getEntryRowCount(entryKey));
    }

    @Override
    public int insertEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject obj = new DynamicObject(rows.getDynamicObjectType());
        applyDefaults(obj, rows.getDynamicObjectType());
        int index = Math.max(0, Math.min(row, rows.size()));
        rows.add(index, obj);
        renumber(rows);
        setEntryCurrentRowIndex(entryKey, index);
        markChanged();
        return index;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] result = new int[Math.max(count, 0)];
        for (int i = 0; i < result.length; i++) {
            result[i] = createNewEntryRow(entryKey);
        }
        return result;
    }

    @Override
    public int[] appendEntryRow(String entryKey, int row, int count) {
        int[] result = new int[Math.max(count, 0)];
        for (int i = 0; i < result.length; i++) {
            result[i] = insertEntryRow(entryKey, row + 1 + i);
        }
        return result;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (row >= 0 && row < rows.size()) {
            rows.remove(row);
            renumber(rows);
            markChanged();
        }
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        int[] sorted = rowIndexes.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            deleteEntryRow(entryKey, sorted[i]);
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (!rows.isEmpty()) {
            rows.clear();
            markChanged();
        }
        currentRows.remove(entryKey.toLowerCase());
    }

    /** A change outside initialisation marks the data changed. */
    private void markChanged() {
        if (initDepth == 0) {
            dataChanged = true;
        }
    }

    private static void renumber(DynamicObjectCollection rows) {
        DynamicObjectType t = rows.getDynamicObjectType();
        if (t == null || t.getProperty("seq") == null) {
            return;
        }
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }

    // ---- state

    @Override
    public void beginInit() { initDepth++; }

    @Override
    public void endInit() { initDepth = Math.max(0, initDepth - 1); }

    @Override
    public boolean isDataChanged() { return dataChanged; }

    @Override
    public void setDataChanged(boolean changed) { this.dataChanged = changed; }

    /**
     * This stub does nothing here, whereas the platform's model writes its current data to the
     * page cache.
     */
    @Override
    public void updateCache() {
    }

    @Override
    public void putContextVariable(String key, Object value) { contextVariables.put(key, value); }

    /** True when the key is an entry of this model. */
    public boolean isEntry(String key) {
        return key != null && type.findProperty(key) instanceof EntryProp;
    }
}
