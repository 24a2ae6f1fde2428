// Stand-in for the host platform: a form's definition (kind, plugins, controls, operations) from its metadata JSON.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormConfig;

/**
 * Reads a form definition JSON object fetched by number from EntityMetadataCache and answers
 * lookups on it: name, kind, plugins, controls, operations, and header and entry fields, with keys
 * matched ignoring case. A missing definition becomes an empty object, so the getters give null, a
 * default or an empty list rather than failing. toFormConfig and toListFormConfig copy the name, a
 * plugin list and the list form ids into a new FormConfig.
 */
public class FormMeta {
    private final String number;
    private final JSONObject def;

    protected FormMeta(String number, JSONObject def) {
        this.number = number;
        this.def = def == null ? new JSONObject() : def;
    }

    /** The definition of metadata/<number>.json (an empty one when there is no such file). */
    public static FormMeta get(String number) {
        return new FormMeta(number, EntityMetadataCache.getDefinition(number));
    }

    public static boolean exists(String number) {
        return number != null && EntityMetadataCache.getDefinition(number) != null;
    }

    public boolean exists() { return !def.isEmpty(); }
    public JSONObject getDefinition() { return def; }
    public String getNumber() { return number; }
    public String getName() { return def.getString("name"); }
    public String getKind() { return def.getString("kind") == null ? "form" : def.getString("kind"); }
    public String getTable() { return def.getString("table"); }
    public boolean hasFields() { return def.containsKey("fields") || def.containsKey("entries"); }

    /** The listed entity of a list form, else the form itself. */
    public String getEntity() { return def.getString("entity") == null ? number : def.getString("entity"); }

    public List<String> getPlugins() { return strings(def.getJSONArray("plugins")); }

    public List<JSONObject> getControls() { return objects(def.getJSONArray("controls")); }

    public JSONObject getControl(String key) {
        for (JSONObject c : getControls()) {
            if (key.equalsIgnoreCase(c.getString("key"))) {
                return c;
            }
        }
        return null;
    }

    public JSONObject getOperation(String key) {
        for (JSONObject o : objects(def.getJSONArray("operations"))) {
            if (key.equalsIgnoreCase(o.getString("key"))) {
                return o;
            }
        }
        return null;
    }

    /** Field definitions of the header (entry null) or of one entry. */
    public List<JSONObject> getFields(String entryKey) {
        if (entryKey == null) {
            return objects(def.getJSONArray("fields"));
        }
        for (JSONObject e : getEntries()) {
            if (entryKey.equalsIgnoreCase(e.getString("key"))) {
                return objects(e.getJSONArray("fields"));
            }
        }
        return Collections.emptyList();
    }

    public List<JSONObject> getEntries() { return objects(def.getJSONArray("entries")); }

    /** The definition of a field of the header or of any entry. */
    public JSONObject getField(String key) {
        for (JSONObject f : getFields(null)) {
            if (key.equalsIgnoreCase(f.getString("key"))) {
                return f;
            }
        }
        for (JSONObject e : getEntries()) {
            for (JSONObject f : objects(e.getJSONArray("fields"))) {
                if (key.equalsIgnoreCase(f.getString("key"))) {
                    return f;
                }
            }
        }
        return null;
    }

    /** Default values by field key ("default" of a field definition). */
    public Map<String, Object> getDefaults() {
        Map<String, Object> result = new LinkedHashMap<>();
        List<JSONObject> all = new ArrayList<>(getFields(null));
        for (JSONObject e : getEntries()) {
            all.addAll(objects(e.getJSONArray("fields")));
        }
        for (JSONObject f : all) {
            if (f.containsKey("default")) {
                result.put(f.getString("key").toLowerCase(), f.get("default"));
            }
        }
        return result;
    }

    public FormConfig toFormConfig() {
        FormConfig config = new FormConfig();
        config.setCaption(getName());
        config.getPlugins().addAll(getPlugins());
        config.setListFormId(def.getString("listForm"));
        config.setF7ListFormId(def.getString("f7ListForm"));
        return config;
    }

    /** The configuration of the list of this entity: its list form and list plugins. */
    public FormConfig toListFormConfig() {
        FormConfig config = new FormConfig();
        config.setCaption(getName());
        config.getPlugins().addAll(strings(def.getJSONArray("listPlugins")));
        config.setListFormId(def.getString("listForm"));
        config.setF7ListFormId(def.getString("f7ListForm"));
        return config;
    }

    static List<String> strings(JSONArray a) {
        List<String> result = new ArrayList<>();
        for (int i = 0; a != null && i < a.size(); i++) {
            result.add(a.getString(i));
        }
        return result;
    }

    static List<JSONObject> objects(JSONArray a) {
        List<JSONObject> result = new ArrayList<>();
        for (int i = 0; a != null && i < a.size(); i++) {
            result.add(a.getJSONObject(i));
        }
        return result;
    }
}
