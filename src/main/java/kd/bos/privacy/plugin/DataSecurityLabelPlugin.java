/*
 * Form plugin for a privacy data label whose ffeildsentry entry lists fields by entity, app and
 * cloud. After binding, PrivacyPluginUtil fills in the app, cloud and entity names on each row,
 * and the model is then marked unchanged so these filled names do not count as user edits. Toolbar
 * clicks open either a multi-select field picker, whose selection comes back through
 * closedCallBack under the addfield action id, or a cloud selection form. Before deleteentry, the
 * selected rows are checked against privacy schemes and the label's template. Before save, each
 * entity and field pair is checked against other labels, and any match cancels the operation.
 */
package kd.bos.privacy.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.jetbrains.annotations.NotNull;

/**
 * <p>
 * 隐私数据标签表单插件
 */
public class DataSecurityLabelPlugin extends AbstractListPlugin {

    private static final Log logger = LogFactory.getLog(DataSecurityLabelPlugin.class);

    /**
     * Entry key for the label's field rows; it is also the grid control key used to read the
     * selected rows.
     */
    private static final String FFEILDS_ENTRY = "ffeildsentry";
    /**
     * Scheme entity queried by checkDeleteReferences; its encrypt and desen sub-entries point at
     * label entry rows by id.
     */
    private static final String SCHEME_ENTRY = "t_privacy_scheme_config";

    private static final String BTN_ADD_FIELD = "btnaddfield";
    private static final String BTN_ADD_FIELD_DATA = "btnaddfieldbydata";
    /**
     * Callback action id that links the field picker opened for btnaddfield to closedCallBack.
     */
    private static final String ADD_FIELD = "addfield";

    private static final String FFIELD_IDENT = "ffield_ident";
    private static final String FENTITY_NUMBER = "fentity_number";
    private static final String FFIELD_DESC = "ffield_desc";
    private static final String BOS_PRIVACY_PLUGIN = "bos-privacy-plugin";//多语资源文件前缀

    @Override
    public void registerListener(EventObject e) {
        // Listening on both toolbars lets itemClick receive btnaddfield and btnaddfieldbydata from
        // either one.
        this.addItemClickListeners("toolbarap", "advcontoolbarap");
        super.registerListener(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("ffeildsentry");
        //查询应用、云、对象名称
        QueryConfigPrivacy appConfig = new QueryConfigPrivacy("fapp_name", "fapp_number", "bos_devportal_bizapp");
        QueryConfigPrivacy cloudConfig = new QueryConfigPrivacy("fcloud_name", "fcloud_number", "bos_devportal_bizcloud");
        QueryConfigPrivacy entityConfig = new QueryConfigPrivacy("fentity_name", "fentity_number", "bos_entityinfo");

        PrivacyPluginUtil.bindData(dynamicObjectCollection, appConfig, cloudConfig, entityConfig);

        //将页面重置为未修改状态
        this.getModel().setDataChanged(false);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        switch (evt.getItemKey()) {
            case BTN_ADD_FIELD:
                //新增字段
                ListShowParameter showParameter = new ListShowParameter();
                // The picker is a lookup list of privacy_label_fieldselect rows shown in the tree
                // list form. Multi-select lets several fields come back at once, as a list of row
                // maps.
                showParameter.setBillFormId("privacy_label_fieldselect");
                showParameter.setFormId("privacy_treelistf7");
                showParameter.setCloseCallBack(new CloseCallBack(this, ADD_FIELD));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                StyleCss css = new StyleCss();
                css.setWidth("960px");
                css.setHeight("580px");
                showParameter.getOpenStyle().setInlineStyleCss(css);
                showParameter.setF7Style(0);
                showParameter.setMultiSelect(true);
                showParameter.setShowTitle(false);
                showParameter.setLookUp(true);
                this.getView().showForm(showParameter);
                break;
            case BTN_ADD_FIELD_DATA:
                //根据数据选择字段
                FormShowParameter formShowParameter = new FormShowParameter();
                // No close callback is set, so nothing this form returns reaches closedCallBack.
                formShowParameter.setFormId("privacy_cloud_select");
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(formShowParameter);
                break;
            default:
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = ((AbstractOperate) args.getSource());
        // The delete check runs in two stages: first scheme references, then template preset
        // fields. The second stage runs only if the first did not cancel.
        if ("deleteentry".equals(operate.getOperateKey())) {
            // 删除校验
            boolean references = this.checkDeleteReferences();
            if (references) {
                this.getView()
                        .showErrorNotification(
                                ResManager.loadKDString("字段已经在隐私方案启用脱敏或者加密，不允许删除。",
                                        "DataSecurityLabelPlugin_0", BOS_PRIVACY_PLUGIN));
                args.setCancel(true);
            }

            if (!args.isCancel()) {
                // A label built from a template keeps the template's fields. A selected row that
                // matches one of them by field, entity and app number may not be removed.
                DynamicObject template = this.getModel().getDataEntity().getDynamicObject("templateid");
                if (template != null) {
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(template.getPkValue(), "privacy_data_tags_temp");
                    DynamicObjectCollection dynamicObjects = dynamicObject.getDynamicObjectCollection("t_privacy_data_field_temp");

                    // Keys take the form field&&entity&&app, for example name&&bd_customer&&bd.
                    // Grid values pass through String.valueOf, so a null cell becomes the text
                    // "null".
                    Set<String> fields = new HashSet<>(dynamicObjects.size());
                    for (DynamicObject dObj : dynamicObjects) {
                        String key = this.getFieldKey(dObj.getString(FFIELD_IDENT), dObj.getString(FENTITY_NUMBER), dObj.getString("fapp_number"));
                        fields.add(key);
                    }
                    EntryGrid g = this.getControl(FFEILDS_ENTRY);
                    // Only the selected rows are checked. The first preset field found stops the
                    // loop and cancels the whole delete.
                    int[] rows = g.getSelectRows();
                    for (int row : rows) {
                        String key = this.getFieldKey(String.valueOf(this.getModel().getValue(FFIELD_IDENT, row)),
                                String.valueOf(this.getModel().getValue(FENTITY_NUMBER, row)),
                                String.valueOf(this.getModel().getValue("fapp_number", row)));
                        if (fields.contains(key)) {
                            this.getView().showErrorNotification(String.format(
                                    ResManager.loadKDString("字段【%s】为模板预置字段，不可删除。", "DataSecurityLabelPlugin_3", BOS_PRIVACY_PLUGIN),
                                    this.getModel().getValue(FFIELD_DESC, row)));
                            args.setCancel(true);
                            return;
                        }
                    }
                }

            }
        } else if ("save".equals(operate.getOperateKey())) {
            // A non-empty message means at least one entity and field pair on this label already
            // appears on another label.
            StringBuilder errorMsg = this.checkRepeatedReference();
            if (StringUtils.isNotBlank(errorMsg.toString())) {
                this.getView()
                        .showErrorNotification(String.format(ResManager.loadKDString("%s不能重复引用，请删除重复引用字段。",
                                        "DataSecurityLabelPlugin_1", BOS_PRIVACY_PLUGIN),
                                errorMsg.toString()));
                args.setCancel(true);
            }
        }
    }

    @NotNull
    private String getFieldKey(String ffield_ident, String fentity_number, String fapp_number) {
        return new StringBuilder(ffield_ident).append("&&").append(fentity_number).append("&&").append(fapp_number).toString();
    }

    /**
     * Builds the duplicate message shown on save. The query narrows other labels by a set of field
     * idents and a separate set of entity numbers, which can match pairs this label does not hold.
     * Each result row is therefore rechecked against the exact entity$field pairs in fieldSet.
     * Matches are grouped by the other label's number as "[ident displayName]", using that label
     * number when the entity has no such property. Example: bd_customer$name found on label L02
     * adds "[name Customer]" under L02.
     */
    private StringBuilder checkRepeatedReference() {
        Set<Object> fieldKeySet = new HashSet<>();
        Set<Object> entityNumberSet = new HashSet<>();
        Set<String> fieldSet = new HashSet<>();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(FFEILDS_ENTRY);
        for (DynamicObject row : entryEntity) {
            String entityNumber = row.getString(FENTITY_NUMBER);
            String fieldKey = row.getString(FFIELD_IDENT);//local name of field

            fieldKeySet.add(fieldKey);
            entityNumberSet.add(entityNumber);
            fieldSet.add(String.format("%s$%s", entityNumber, fieldKey));
        }

        Object pkId = this.getModel().getDataEntity().getPkValue();
        StringBuilder errorMsg = new StringBuilder();

        // Excluding the current id stops the label from matching its own saved rows.
        QFilter idFilter = new QFilter("id", "!=", pkId);
        idFilter.and(new QFilter("ffeildsentry.ffield_ident", "in", fieldKeySet));
        idFilter.and(new QFilter("ffeildsentry.fentity_number", "in", entityNumberSet));

        QFilter[] filters = new QFilter[]{idFilter};
        Map<String, List<String>> repeatKeys = new HashMap<>(16);
        try (DataSet ds = QueryServiceHelper.queryDataSet("DataSecurityLabelPlugin.checkRepeatedReference",
                "privacy_data_tags", "fnumber,fname,ffeildsentry.fentity_number,ffeildsentry.ffield_ident", filters, null)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                String entityNum = row.getString("ffeildsentry.fentity_number");
                String fieldIdent = row.getString("ffeildsentry.ffield_ident");
                String key = String.format("%s$%s", entityNum, fieldIdent);
                if (fieldSet.contains(key)) {
                    String number = row.getString("fnumber");
                    List<String> keys = repeatKeys.get(number);
                    if (keys == null) {
                        keys = new ArrayList<>(10);
                        repeatKeys.put(number, keys);
                    }
                    // The display name is read from the entity's metadata for the matched field,
                    // not from this form's rows.
                    IDataEntityProperty property = EntityMetadataCache.getDataEntityType(entityNum).findProperty(fieldIdent);
                    Object ffield_desc;
                    if (property != null) {
                        ffield_desc = property.getDisplayName();
                    } else {
                        ffield_desc = number;
                    }
                    keys.add(String.format("[%s %s]", fieldIdent, ffield_desc));
                }
            }
        }
        // Each label group adds one sentence, with the field names in it joined by "/". The
        // combined text is placed into the save error message.
        if (!CollectionUtils.isEmpty(repeatKeys)) {
            for (Map.Entry<String, List<String>> entry : repeatKeys.entrySet()) {
                errorMsg.append(String.format(
                        ResManager.loadKDString("%1$s已经被标签%2$s引用，", "DataSecurityLabelPlugin_4", BOS_PRIVACY_PLUGIN),
                        StringUtils.join(entry.getValue().toArray(), "/"), entry.getKey()));
            }
        }

        return errorMsg;
    }

    /**
     * Reports whether any selected entry row is still used by a scheme of this label with active
     * protection. A scheme matches if its encrypt sub-entry points at a selected row with an
     * algorithm other than NO, or its desen sub-entry points at one with a rule other than NO,
     * FOLLOW or the id of the rule numbered NO.
     */
    private boolean checkDeleteReferences() {
        Object pkId = this.getModel().getDataEntity().getPkValue();
        // Without a saved id, the scheme filter on fdatalabelid has nothing to match, so the
        // delete is allowed.
        if (ObjectUtils.isEmpty(pkId)) {
            // 新增时直接删除
            return false;
        }

        EntryGrid g = this.getControl(FFEILDS_ENTRY);
        int[] rows = g.getSelectRows();
        Set<Object> idSet = new HashSet<>(rows.length);
        for (int row : rows) {
            // The scheme sub-entries compare against entry row ids, not field idents.
            idSet.add(this.getModel().getValue("ffeildsentry.id", row));
        }

        // Both the text NO and the id of the rule numbered NO are excluded, so a desen entry that
        // points at that rule counts as unprotected.
        String noRuleId = loadNoDesensitizationRules();

        QFilter filter = new QFilter("fdatalabelid", "=", pkId);
        QFilter encryptFilter = new QFilter("t_privacy_scheme_encrypt.encryptlabelid", "in", idSet)
                .and(new QFilter("t_privacy_scheme_encrypt.fencrypt_algorithm", "!=", "NO"));
        QFilter desenFilter = new QFilter("t_privacy_scheme_desen.denselabelid", "in", idSet)
                .and(new QFilter("t_privacy_scheme_desen.fdesen_rule_basedata", "not in", new String[]{"NO", "FOLLOW", noRuleId}));
        // The or call changes encryptFilter itself, so the second array element carries the
        // combined encrypt-or-desen condition, applied together with the label id filter.
        encryptFilter.or(desenFilter);

        QFilter[] filters = new QFilter[]{filter, encryptFilter};
        return QueryServiceHelper.exists(SCHEME_ENTRY, filters);
    }

    /**
     * 新增字段弹框回调
     */
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        if (ADD_FIELD.equalsIgnoreCase(actionId)) {
            List<Map<String, Object>> rows = (List<Map<String, Object>>) closedCallBackEvent.getReturnData();
            // Null means the picker closed without a selection.
            if (rows == null) {
                return;
            }
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(FFEILDS_ENTRY);
            Set<String> keySet = new HashSet<>(10);
            for (DynamicObject dynamicObject : entryEntity) {
                // keySet is built only from rows that existed before the loop, using the same
                // "%s$%s" shape as the returned maps below.
                String key = String.format("%s$%s", dynamicObject.get(FENTITY_NUMBER), dynamicObject.get(FFIELD_IDENT));
                keySet.add(key);
            }
            StringBuilder errorMsg = new StringBuilder();
            for (Map<String, Object> row : rows) {
                String key = String.format("%s$%s", row.get(FENTITY_NUMBER), row.get(FFIELD_IDENT));
                if (keySet.contains(key)) {
                    errorMsg.append(String.format("[%s %s]/", row.get(FFIELD_IDENT), row.get(FFIELD_DESC)));
                    continue;
                }
                IDataModel model = this.getModel();
                // Each value is set on the index returned by createNewEntryRow.
                int rowIndex = this.getModel().createNewEntryRow(FFEILDS_ENTRY);
                model.setValue(FFIELD_IDENT, row.get(FFIELD_IDENT), rowIndex);
                model.setValue("ffield_name", row.get("ffield_name"), rowIndex);
                model.setValue(FFIELD_DESC, row.get(FFIELD_DESC), rowIndex);
                model.setValue("ftable_name", row.get("ftable_name"), rowIndex);
                // ffield_type must be present in the returned map, since toString is called on it
                // before conversion.
                model.setValue("ffield_type", convertFieldType(row.get("ffield_type").toString()), rowIndex);
                model.setValue("fentity_name", row.get("fentity_name"), rowIndex);
                model.setValue("fapp_name", row.get("fapp_name"), rowIndex);
                model.setValue("fapp_number", row.get("fapp_number"), rowIndex);
                model.setValue("fcloud_name", row.get("fcloud_name"), rowIndex);
                model.setValue("fcloud_number", row.get("fcloud_number"), rowIndex);
                model.setValue(FENTITY_NUMBER, row.get(FENTITY_NUMBER), rowIndex);
                model.setValue("approute", row.get("approute"), rowIndex);
            }
            if (StringUtils.isNotBlank(errorMsg.toString())) {
                // Removes the trailing "/" left by the last appended entry.
                errorMsg = errorMsg.deleteCharAt(errorMsg.length() - 1);
                this.getView().showTipNotification(String.format(
                        ResManager.loadKDString("%s已经被引用，已引用字段将不会被重复引用。", "DataSecurityLabelPlugin_2", BOS_PRIVACY_PLUGIN),
                        errorMsg.toString()));
            }

        }
    }

    /**
     * Maps a type name from the picker to an integer code. Any name not listed falls back to 12,
     * the same code as "String"; for example "Boolean" gives 12. The argument must not be null,
     * because switching on a null String throws.
     */
    static Integer convertFieldType(String fieldType) {
        switch (fieldType) {
            case "Date":
                return 91;
            case "BigDecimal":
                return 3;
            case "Integer":
                return 4;
            case "String":
                return 12;
            case "ILocaleString":
                return 1112;
            case "DynamicObject":
                return 1111;
            case "Long":
                return -5;
            case "Text":
                return 2005;
            default:
                return 12;
        }
    }

    /**
     * Looks up the id of the desensitization rule numbered NO on the sys route. If no such rule
     * exists it returns the text NO, which the caller's filter already excludes, so the filter
     * then has the same effect.
     */
    private String loadNoDesensitizationRules() {

        String sql = "SELECT fid,fnumber FROM T_PRIVACY_DESEN_RULES where fnumber = 'NO'";

        try (DataSet dataSet = DB.queryDataSet("DataSecurityLabelPlugin.loadDesensitizationRules", DBRoute.of("sys"), sql);) {
            // Only the first matching row is used.
            if (dataSet.hasNext()) {
                Row data = dataSet.next();
                return data.getString("fid");
            }
        }

        return "NO";
    }
}
