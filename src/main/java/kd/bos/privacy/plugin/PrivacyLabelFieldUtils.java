/*
 * Reads the field-level privacy strategies stored for an entity in the sys database and uses them
 * to decide which fields of the entity's runtime metadata may be masked or encrypted.
 * getFieldStrategyMap builds a map from field key to strategy, and callers pass that map into
 * getFilteredFields. getFilteredFields keeps a field only if isFilterFieldType accepts its type
 * and its strategy is not one of the two values that forbid both operations. Fields dropped
 * because of their strategy are written to the log. Both entry points first resolve the entity
 * number to a metadata id through MetadataDao.
 */
package kd.bos.privacy.plugin;

import java.sql.ResultSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.AddressField;
import kd.bos.metadata.entity.businessfield.AmountField;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.CityField;
import kd.bos.metadata.entity.businessfield.CurrencyField;
import kd.bos.metadata.entity.businessfield.MaterielField;
import kd.bos.metadata.entity.businessfield.NameField;
import kd.bos.metadata.entity.businessfield.OrgField;
import kd.bos.metadata.entity.businessfield.QtyField;
import kd.bos.metadata.entity.businessfield.UnitField;
import kd.bos.metadata.entity.businessfield.UserField;
import kd.bos.metadata.entity.commonfield.BigIntField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.EmailField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.TelephoneField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.entity.commonfield.TimeField;

/**
 * <pre>
 *  脱敏相关业务方法
 *
 * </pre>
 *
 */
public class PrivacyLabelFieldUtils {
    /** 查询字段策略表 */
    private static final String T_Privacy_BlackFieldInfo = "t_privacy_blackfieldinfo";

    /**
     * Parent table of the strategy rows: its fentity_id ties a strategy set to one entity, and the
     * subquery below joins the two tables through fid.
     */
    private static final String T_Privacy_BlackField = "t_privacy_blackfield";

    private static final Log log = LogFactory.getLog(PrivacyLabelFieldUtils.class);

    /**
     * <pre>
     * 	根据实体编码查询字段策略表
     * </pre>
     */
    protected static Map<String, String> getFieldStrategyMap(String entityNumber) {
        // Strategies are stored against the entity's metadata id, not its number, so the number is
        // resolved first.
        String entityId = MetadataDao.getIdByNumber(entityNumber, MetaCategory.Entity);
        String sql =
            "select ffield_iden,ffield_strategy from " + T_Privacy_BlackFieldInfo + " where fid in (select fid from "
                + T_Privacy_BlackField + " where fentity_id = ?)";
        // Runs on the sys route. If the same field key appears in several rows, the last row read
        // wins. Fields with no row are absent from the map, and getFilteredFields treats them as
        // allowed.
        return DB.query(DBRoute.of("sys"), sql, new Object[] {entityId}, (ResultSet rs) -> {
            Map<String, String> map = new HashMap<>(16);
            while (rs.next()) {
                String field_iden = rs.getString("ffield_iden");
                String field_strategy = rs.getString("ffield_strategy");
                map.put(field_iden, field_strategy);
            }
            return map;
        });
    }

    /**
     * <p>
     * 1. 根据实体编码读取实体元数据
     * 2. 过滤不支持脱敏与加密的字段类型
     * 3. 排除fieldStrategyMap中策略为不允许脱敏与加密的字段,返回其余字段集合
     * </p>
     *
     */
    protected static Set<String> getFilteredFields(String entityNumber, Map<String, String> fieldStrategyMap) {
        String entityId = MetadataDao.getIdByNumber(entityNumber, MetaCategory.Entity);
        // An unknown entity number yields no id, so an empty immutable set is returned without
        // reading any metadata.
        if (StringUtils.isEmpty(entityId)) {
            return Collections.emptySet();
        }
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
        return getFilteredFields(entityMetadata, fieldStrategyMap);
    }

    protected static Set<String> getFilteredFields(EntityMetadata entityMetadata, Map<String, String> fieldStrategyMap) {
        Set<String> filteredFields = new HashSet<>(10);
        // Strategy values meaning both masking and encryption are forbidden. Only these two exact
        // strings match, so a field whose strategy is ",nodes," alone or ",nodes,noenc,x," is
        // kept.
        Set<String> noSets = new HashSet<>(2);
        noSets.add(",nodes,noenc,");
        noSets.add(",noenc,nodes,");
        StringBuilder sb = new StringBuilder();
        // 获取实体的所有字段
        List<EntityItem<?>> items = entityMetadata.getItems();
        for (EntityItem<?> item : items) {
            // Items that are not Fields are ignored. Fields of unsupported types are also skipped,
            // and they are not logged.
            if (item instanceof Field && !isFilterFieldType(item)) {
                String fieldIden = item.getKey();
                // A null from the map (no strategy row) is not in noSets, so the field is kept.
                // Example: strategy ",noenc,nodes," on key disreason drops that field and appends
                // "disreason(name), " to sb.
                if (!noSets.contains(fieldStrategyMap.get(fieldIden))) {
                    filteredFields.add(fieldIden);
                } else {
                    // 日志输出被过滤的字段 例：处分理由(disreason),其它原因（nooffense）
                    LocaleString fieldName = item.getName();
                    sb.append(String.format("%s(%s), ", fieldIden, fieldName));
                }
            }
        }
        // 输出被过滤字段的日志
        if (StringUtils.isNotBlank(sb)) {
            // Reached only when at least one field was dropped. The message below cuts the last
            // two characters to remove the trailing ", " separator.
            String entityNumber = entityMetadata.getKey();
            LocaleString entityName = entityMetadata.getName();
            // 隐私中心-数据安全标签-实体：%1$s(%2$s)，过滤不允许脱敏与加密字段：%3$s
            log.info(String.format(
                ResManager.loadKDString("隐私中心-数据安全标签-实体：%1$s(%2$s)，过滤不允许脱敏与加密字段：%3$s",
                    "PrivacyLabelFieldUtils_0", "bos-privacy-plugin", new Object[0]),
                entityNumber, entityName, sb.substring(0, sb.length() - 2)));
        }
        return filteredFields;
    }

    /**
     * <p>
     * 判断字段类型是否不支持脱敏与加密。支持的类型：文本字段、整型字段、浮点型字段、长整形字段，日期时间字段、时间字段，枚举字段、基础资料字段，组织字段，物料字段、币别字段、城市字段，计量单位字段、用户字段，地址字段、姓名字段，金额字段、数量字段，邮箱字段、电话字段
     * </p>
     *
     */
    protected static boolean isFilterFieldType(EntityItem<?> item) {
        // 支持脱敏与加密的字段类型
        if (item instanceof TextField || item.getClass().equals(IntegerField.class)
            || item.getClass().equals(DecimalField.class) || item.getClass().equals(BigIntField.class)
            || item instanceof DateTimeField || item instanceof TimeField || item.getClass().equals(ComboField.class)
            || item.getClass().equals(BasedataField.class) || item.getClass().equals(OrgField.class)
            || item.getClass().equals(MaterielField.class) || item.getClass().equals(CurrencyField.class)
            || item.getClass().equals(CityField.class) || item.getClass().equals(UnitField.class)
            || item instanceof UserField || item.getClass().equals(AddressField.class)
            || item.getClass().equals(NameField.class) || item instanceof AmountField
            || item.getClass().equals(QtyField.class)
            // 邮箱
            || item.getClass().equals(EmailField.class)
            // 电话
            || item.getClass().equals(TelephoneField.class)) {
            // A supported type returns false, so the field stays eligible. TextField,
            // DateTimeField, TimeField, UserField and AmountField are matched with instanceof and
            // so accept subclasses. The other types use getClass().equals, so a subclass of, for
            // example, IntegerField falls through to true.
            return false;
        }
        // Every other type, including subclasses of the exact-match classes, is reported as
        // unsupported and filtered out.
        return true;
    }

}
