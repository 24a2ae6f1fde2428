// Stand-in for the host platform: JSON via fastjson; a DynamicObject is written as its values, multilingual text as its current text.
package kd.bos.dataentity.serialization;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class SerializationUtils {
    private static final SerializeConfig CONFIG = new SerializeConfig();

    static {
        CONFIG.put(LocaleString.class, new ObjectSerializer() {
            @Override
            public void write(JSONSerializer serializer, Object object, Object fieldName, Type fieldType, int features)
                    throws IOException {
                serializer.write(((LocaleString) object).getLocaleValue());
            }
        });
        CONFIG.put(DynamicObject.class, new ObjectSerializer() {
            @Override
            public void write(JSONSerializer serializer, Object object, Object fieldName, Type fieldType, int features)
                    throws IOException {
                DynamicObject obj = (DynamicObject) object;
                Map<String, Object> map = new LinkedHashMap<>();
                for (Map.Entry<String, Object> e : obj.getDataStorage().entrySet()) {
                    DynamicProperty p = obj.getDynamicObjectType() == null ? null
                            : obj.getDynamicObjectType().getProperty(e.getKey());
                    map.put(p == null ? e.getKey() : p.getName(), e.getValue());
                }
                serializer.write(map);
            }
        });
    }

    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj, CONFIG, SerializerFeature.WriteNonStringKeyAsString); // JSON keys are text
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }

    public static <T> List<T> fromJsonStringToList(String json, Class<T> type) {
        return JSON.parseArray(json, type);
    }
}
