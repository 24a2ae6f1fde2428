// Stand-in for the host platform: reads metadata/<number>.json and builds (once per number) the runtime entity type.
package kd.bos.entity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.property.TextProp;

public class EntityMetadataCache {
    private static final Map<String, JSONObject> DEFINITIONS = new ConcurrentHashMap<>();
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String number) {
        MainEntityType type = TYPES.get(number);
        if (type == null) {
            synchronized (TYPES) {
                type = TYPES.get(number);
                if (type == null) {
                    type = build(number);
                    TYPES.put(number, type);
                }
            }
        }
        return type;
    }

    // The parsed metadata/<number>.json, or null when there is no such definition.
    public static JSONObject getDefinition(String number) {
        if (number == null) {
            return null;
        }
        JSONObject definition = DEFINITIONS.get(number);
        if (definition == null) {
            try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + number + ".json")) {
                if (in == null) {
                    return null;
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                definition = JSON.parseObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException("cannot read metadata/" + number + ".json", e);
            }
            DEFINITIONS.put(number, definition);
        }
        return definition;
    }

    private static JSONObject requireDefinition(String number) {
        JSONObject definition = getDefinition(number);
        if (definition == null) {
            throw new IllegalArgumentException("metadata not found: " + number);
        }
        return definition;
    }

    // The id and the simple (non base data) fields of the main entity.
    static RefEntityType buildRefEntityType(String number) {
        JSONObject definition = requireDefinition(number);
        MainEntityType main = getDataEntityType(number);
        RefEntityType type = new RefEntityType(number);
        type.setAlias(main.getAlias());
        type.setDisplayName(main.getDisplayName());
        addPrimaryKey(type, definition);
        JSONArray fields = definition.getJSONArray("fields");
        for (int i = 0; fields != null && i < fields.size(); i++) {
            JSONObject field = fields.getJSONObject(i);
            DynamicProperty property = createProperty(main, field);
            if (property instanceof DynamicSimpleProperty) {
                type.addProperty(init(property, field.getString("key"), field.getString("column"), field.getString("name")));
            }
        }
        return type;
    }

    private static MainEntityType build(String number) {
        JSONObject definition = requireDefinition(number);
        MainEntityType type = "base".equals(definition.getString("kind")) ? new BasedataEntityType() : new MainEntityType();
        type.setName(number);
        type.setAlias(definition.getString("table"));
        type.setDisplayName(new LocaleString(definition.getString("name")));
        type.registerEntity(number, type);
        addPrimaryKey(type, definition);
        addFields(type, type, definition.getJSONArray("fields"));
        JSONArray entries = definition.getJSONArray("entries");
        for (int i = 0; entries != null && i < entries.size(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            EntryType entryType = new EntryType(entry.getString("key"));
            entryType.setAlias(entry.getString("table"));
            if (entry.getString("name") != null) {
                entryType.setDisplayName(new LocaleString(entry.getString("name")));
            }
            addPrimaryKey(entryType, new LongProp(), "fentryid");
            entryType.addProperty(init(new IntegerProp(), "seq", "fseq", null));
            addFields(type, entryType, entry.getJSONArray("fields"));
            EntryProp entryProp = init(new EntryProp(), entry.getString("key"), null, entry.getString("name"));
            entryProp.setItemType(entryType);
            type.addProperty(entryProp);
            type.registerEntity(entry.getString("key"), entryType);
        }
        return type;
    }

    // "id" on the pk column (default fid); a plain table (kind "table") without "pk" has none.
    private static void addPrimaryKey(EntityType type, JSONObject definition) {
        String pk = definition.getString("pk");
        if (pk == null && "table".equals(definition.getString("kind"))) {
            return;
        }
        addPrimaryKey(type, "text".equals(definition.getString("pkType")) ? new TextProp() : new LongProp(), pk == null ? "fid" : pk);
    }

    private static void addPrimaryKey(EntityType type, DynamicSimpleProperty pk, String column) {
        init(pk, "id", column, null).setPrimaryKey(true);
        type.addProperty(pk);
    }

    private static void addFields(MainEntityType main, EntityType owner, JSONArray fields) {
        for (int i = 0; fields != null && i < fields.size(); i++) {
            JSONObject field = fields.getJSONObject(i);
            String key = field.getString("key");
            DynamicProperty property = init(createProperty(main, field), key, field.getString("column"), field.getString("name"));
            if (property instanceof DynamicSimpleProperty) {
                ((DynamicSimpleProperty) property).setEncrypt(field.getBooleanValue("encrypt")); // field encrypted by the platform itself
            }
            owner.addProperty(property);
            main.registerField(key, property);
            if ("modifytime".equals(key) && property instanceof DateTimeProp) {
                owner.setModifyTimeProperty(property);
            }
        }
    }

    private static DynamicProperty createProperty(MainEntityType main, JSONObject field) {
        String type = field.getString("type");
        if (type == null) {
            return new TextProp();
        }
        switch (type) {
            case "multilang":
                return new MuliLangTextProp();
            case "largetext":
                return new LargeTextProp();
            case "integer":
                return new IntegerProp();
            case "long":
                return new LongProp();
            case "decimal":
                return new DecimalProp();
            case "boolean":
                return new BooleanProp();
            case "date":
                return new DateTimeProp();
            case "combo":
                ComboProp combo = new ComboProp();
                combo.setComboItems(comboItems(field.getJSONArray("items")));
                return combo;
            case "basedata":
                String ref = field.getString("ref");
                BasedataProp basedata = ref != null && ref.equals(main.getName()) ? new ParentBasedataProp()
                        : "group".equals(field.getString("key")) ? new GroupProp() : new BasedataProp();
                if (basedata instanceof GroupProp) {
                    ((GroupProp) basedata).setNeedRefreshTree(!Boolean.FALSE.equals(field.getBoolean("needRefreshTree")));
                }
                basedata.setBaseEntityId(ref);
                return basedata;
            case "mulbasedata":
                return mulBasedata(field);
            default:
                return new TextProp();
        }
    }

    private static List<ValueMapItem> comboItems(JSONArray items) {
        List<ValueMapItem> result = new ArrayList<>();
        for (int i = 0; items != null && i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            ValueMapItem v = new ValueMapItem(item.getString("value"), new LocaleString(item.getString("name")));
            v.setItemVisible(!Boolean.FALSE.equals(item.getBoolean("visible")));
            result.add(v);
        }
        return result;
    }

    // Rows of a multi base data field: "pkid" (fpkid) and "fbasedataid" (the referenced object, id under "fbasedataid_id").
    private static MulBasedataProp mulBasedata(JSONObject field) {
        EntityType rowType = new EntityType(field.getString("key"));
        LongProp pk = init(new LongProp(), "pkid", "fpkid", null);
        pk.setPrimaryKey(true);
        rowType.addProperty(pk);
        BasedataProp basedata = init(new BasedataProp(), "fbasedataid", "fbasedataid", null);
        basedata.setBaseEntityId(field.getString("ref"));
        rowType.addProperty(basedata);
        MulBasedataProp property = new MulBasedataProp();
        property.setBaseEntityId(field.getString("ref"));
        property.setItemType(rowType);
        return property;
    }

    private static <P extends DynamicProperty> P init(P property, String name, String alias, String displayName) {
        property.setName(name);
        property.setAlias(alias);
        if (displayName != null) {
            property.setDisplayName(new LocaleString(displayName));
        }
        return property;
    }
}
