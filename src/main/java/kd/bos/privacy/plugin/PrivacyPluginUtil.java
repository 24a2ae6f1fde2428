/*
 * Helpers for privacy-center plugins that turn related-object ids held in data rows into those
 * objects' name values. bindData and getEntityNameById share one batch pattern. They gather each
 * config's ids from every row, load the related entity once per config with an "id in" filter, and
 * index the results by id. bindData then writes the names back into the rows, while
 * getEntityNameById returns the per-config maps. getPropertyNameByPropertyId and getPropertyName
 * do the same lookup for a single id.
 */
package kd.bos.privacy.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 隐私中心插件通用方法
 *
 *
 */
public class PrivacyPluginUtil {
    private static final String LICENSE_GROUPNUMBER = "PRIVACY";

    /**
     * 获取证书校验结果，当前固定返回null
     */
    public static LicenseCheckResult getLicenseCheckResult() {
        LicenseCheckResult checkResult = null;
        return checkResult;
    }

    /**
     * 判断字符串是否全为小写字母
     */
    public static boolean isAllLowerCase(String str) {
        // A null or empty string counts as all lower case.
        if (StringUtils.isEmpty(str)) {
            return true;
        }
        // Locale.ENGLISH keeps the result independent of the default locale. "aB" returns false
        // because lowering changes it, while "a1" returns true since digits are unchanged.
        String lowerStr = str.toLowerCase(Locale.ENGLISH);
        return str.equals(lowerStr);
    }

    /**
     * 通过关联id查询对应的名字
     */
    static void bindData(DynamicObjectCollection collection, QueryConfigPrivacy... queryConfigs) {
        // Index i in list and results corresponds to queryConfigs[i]. With no configs, both lists
        // stay empty and nothing is loaded.
        List<Set<String>> list = new ArrayList<>(queryConfigs.length);
        List<Map<String, DynamicObject>> results = new ArrayList<>(queryConfigs.length);
        for (int i = 0; i < queryConfigs.length; i++) {
            list.add(new HashSet<>());
            results.add(new HashMap<>());
        }
        for (DynamicObject row : collection) {
            for (int i = 0; i < list.size(); i++) {
                // A set is used, so each distinct id is loaded once however many rows share it.
                list.get(i).add(row.getString(queryConfigs[i].getSelectId()));
            }
        }
        for (int i = 0; i < queryConfigs.length; i++) {
            // One load per config, fetching only the name property. The id is still read back from
            // each loaded object below.
            QFilter[] qFilters = new QFilter[] {new QFilter("id", "in", list.get(i))};
            DynamicObject[] result =
                BusinessDataServiceHelper.load(queryConfigs[i].getEntityName(), "name", qFilters);
            // 转换为map映射关系
            Map<String, DynamicObject> map =
                Arrays.stream(result).collect(Collectors.toMap(obj -> obj.getString("id"), obj -> obj));
            results.set(i, map);
        }
        for (DynamicObject row : collection) {
            for (int i = 0; i < queryConfigs.length; i++) {
                String id = row.getString(queryConfigs[i].getSelectId());
                DynamicObject dynamicObject = results.get(i).get(id);
                // A row whose id has no loaded object keeps its current name value.
                if (dynamicObject != null) {
                    // 绑定查询结果
                    row.set(queryConfigs[i].getSelectName(), dynamicObject.get("name").toString());
                }
            }
        }
    }

    /**
     * 通过关联id查询出其对应的名称name
     */
    static List<Map<String, DynamicObject>> getEntityNameById(DynamicObjectCollection collection,
        QueryConfigPrivacy... queryConfigs) {
        List<Set<String>> list = new ArrayList<>(queryConfigs.length);
        List<Map<String, DynamicObject>> results = new ArrayList<>(queryConfigs.length);
        for (int i = 0; i < queryConfigs.length; i++) {
            list.add(new HashSet<>());
            results.add(new HashMap<>());
        }
        for (DynamicObject row : collection) {
            for (int i = 0; i < list.size(); i++) {
                list.get(i).add(row.getString(queryConfigs[i].getSelectId()));
            }

        }

        // Same batch load as bindData, but nothing is written back. Callers read results.get(i) as
        // the id-to-object map for queryConfigs[i].
        for (int i = 0; i < queryConfigs.length; i++) {
            QFilter[] qFilters = new QFilter[] {new QFilter("id", "in", list.get(i))};
            DynamicObject[] result =
                BusinessDataServiceHelper.load(queryConfigs[i].getEntityName(), "name", qFilters);
            // 转换为map映射关系
            Map<String, DynamicObject> map =
                Arrays.stream(result).collect(Collectors.toMap(obj -> obj.getString("id"), obj -> obj));
            // 存储每个queryConfigs查询结果对应的map
            results.set(i, map);
        }
        return results;
    }

    /**
     * 根据关联id字段查询对应的名称数据，字段不存在时返回null
     */
    static DynamicObject[] getPropertyNameByPropertyId(QueryConfigPrivacy queryConfigPrivacy,
        DynamicObject dynamicObject) {
        // 获取对象类型
        DynamicObjectType objectType = dynamicObject.getDynamicObjectType();
        DynamicProperty property = objectType.getProperty(queryConfigPrivacy.getSelectId());
        // A row type without the configured id property yields null rather than an empty array, so
        // callers must check for null.
        if (property == null) {
            return null;
        }
        String id = dynamicObject.getString(queryConfigPrivacy.getSelectId());

        return getPropertyName(id, queryConfigPrivacy);
    }

    static DynamicObject[] getPropertyName(String id, QueryConfigPrivacy queryConfigPrivacy) {
        // Exact-id lookup for a single object, loading only the name property of the configured
        // entity.
        QFilter[] qFilter = new QFilter[] {new QFilter("id", "=", id)};
        return BusinessDataServiceHelper.load(queryConfigPrivacy.getEntityName(), "name", qFilter);
    }

    /**
     * 获取字段类型
     */
    static String getFieldType(IDataEntityProperty field) {
        String fieldType = field.getPropertyType().getSimpleName();
        // Large text properties report "Text" instead of their property type's simple name, so
        // they are grouped with plain text fields.
        if (field instanceof LargeTextProp) {
            fieldType = "Text";
        }
        return fieldType;
    }
}
