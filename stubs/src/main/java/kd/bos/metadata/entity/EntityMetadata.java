// Stand-in for the host platform: the design-time metadata of an entity: its number, name and field items.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.businessfield.OrgField;
import kd.bos.metadata.entity.businessfield.UserField;
import kd.bos.metadata.entity.commonfield.BigIntField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.LargeTextField;
import kd.bos.metadata.entity.commonfield.TextField;

public class EntityMetadata {
    private final String key;
    private final LocaleString name;
    private final List<EntityItem<?>> items = new ArrayList<>();

    // Built from a metadata/<number>.json definition: fields of the main entity, then of each entry.
    public EntityMetadata(JSONObject definition) {
        this.key = definition.getString("number");
        this.name = new LocaleString(definition.getString("name"));
        addFields(definition.getJSONArray("fields"));
        JSONArray entries = definition.getJSONArray("entries");
        for (int i = 0; entries != null && i < entries.size(); i++) {
            addFields(entries.getJSONObject(i).getJSONArray("fields"));
        }
    }

    public String getKey() {
        return key;
    }

    public LocaleString getName() {
        return name;
    }

    public List<EntityItem<?>> getItems() {
        return items;
    }

    private void addFields(JSONArray fields) {
        for (int i = 0; fields != null && i < fields.size(); i++) {
            JSONObject json = fields.getJSONObject(i);
            Field<?> field = createField(json);
            field.setKey(json.getString("key"));
            field.setName(new LocaleString(json.getString("name")));
            items.add(field);
        }
    }

    private static Field<?> createField(JSONObject json) {
        String type = json.getString("type");
        if (type == null) {
            return new TextField();
        }
        switch (type) {
            case "largetext":
                return new LargeTextField();
            case "integer":
                return new IntegerField();
            case "long":
                return new BigIntField();
            case "decimal":
                return new DecimalField();
            case "boolean":
                return new CheckBoxField();
            case "date":
                return new DateTimeField();
            case "combo":
                return new ComboField();
            case "basedata":
                String ref = json.getString("ref");
                return "bos_user".equals(ref) ? new UserField() : "bos_org".equals(ref) ? new OrgField() : new BasedataField();
            case "mulbasedata":
                return new MulBasedataField();
            default:
                return new TextField();
        }
    }
}
