/*
 * Drives a lookup list of entity fields whose rows are built in memory rather than read from a
 * stored table. initialize collects app ids from the caller's list parameter and widens them with
 * apps whose masterid matches. The inner data provider queries entity designs for those apps and
 * expands each entity's filtered fields into rows. It keeps only rows matching the fast filter,
 * caching each one as JSON under the page-cache key listData and the row count under dataCount.
 * Row clicks and the OK button read that cache by the key entityNumber$fieldName to name the
 * selection and to return full row maps to the parent.
 */
package kd.bos.privacy.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;

public class PrivacyLabelEntiryFieldPlugin extends AbstractListPlugin implements ListRowClickListener {

    private static final Log log = LogFactory.getLog(PrivacyLabelEntiryFieldPlugin.class);

    /**
     * Fast-filter entries captured at the last search click; while this is null or empty, getData
     * returns no rows.
     */
    private List<Map<String, List<Object>>> fastFilterValues = null;
    /**
     * App ids that scope the entity query: the ids from the list parameter plus the ids of apps
     * whose masterid is among them.
     */
    private List<String> idList = new ArrayList<>();

    private static String BOS_PRIVACY_PLUGIN = "bos-privacy-plugin";

    @Override
    public void initialize() {
        super.initialize();
        this.addClickListeners("btnok", "btreturn");

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The caller passes list as maps carrying an id entry; a missing parameter leaves idList
        // empty, and getData then returns nothing.
        List<Map<String, Object>> list = (List<Map<String, Object>>) formShowParameter.getCustomParam("list");
        DynamicObjectCollection appCollection = BizAppServiceHelp.getAllBizApps();
        if (null != list) {
            for (Map<String, Object> map : list) {
                idList.add((String) map.get("id"));
            }
        }
        // Adds each app whose masterid is already in idList; for example, list id m1 and an app a2
        // with masterid m1 put both m1 and a2 in idList.
        for (DynamicObject app : appCollection) {
            if (idList.contains(app.getString("masterid"))){
                idList.add(app.getString("id"));
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The tip is needed because getData returns no rows until a search supplies fast-filter
        // values.
        this.getView().showTipNotification(ResManager.loadKDString("默认查询数据为空，请通过物理字段名/物理表名/字段名称进行搜索。", "PrivacyLabelEntiryFieldPlugin_3", BOS_PRIVACY_PLUGIN));
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Swaps in the in-memory provider, so the list's rows and count come from getData and
        // getMaxCount below.
        args.setListDataProvider(new PrivacyLabelEntiryFieldData(this.getView()));
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        // Stores the values for getData and isEligibleRow to read when rows are next built.
        this.fastFilterValues = args.getFastFilterValues();
    }


    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) { evt.setCancel(true); }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        ListSelectedRowCollection listSelectedRows = evt.getListSelectedRowCollection();
        // listData maps each row key to that row's JSON as written by getData; a blank cache
        // leaves the selected rows unnamed.
        String listData = getView().getPageCache().get("listData");
        if (StringUtils.isNotBlank(listData)) {

            Map<String, String> allDataMap = SerializationUtils.fromJsonString(listData, Map.class);
            for (ListSelectedRow row : listSelectedRows) {
                String primaryKeyValue = row.getPrimaryKeyValue().toString();
                String rowDataStr = allDataMap.get(primaryKeyValue);
                if (StringUtils.isNotBlank(rowDataStr)) {
                    @SuppressWarnings("unchecked") Map<String, Object> rowData = SerializationUtils.fromJsonString(rowDataStr, Map.class);
                    // The selection's display name comes from the cached name column, which has
                    // the form displayName(entityName).
                    row.setName((String) rowData.get("name"));
                }
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "btnok":
                returnData();
                break;
            case "btreturn":
                // The return button closes this list and opens privacy_cloud_select modally from
                // the parent view instead.
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("privacy_cloud_select");
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().close();
                this.getView().getParentView().showForm(formShowParameter);
                // Sends the parent view's actions so the form opened from it is delivered with
                // this request.
                getView().sendFormAction(getView().getParentView());
                break;
            default:
                break;
        }
    }

    /**
     * Returns the full cached row maps of the selected rows, not only their keys; with nothing
     * selected it shows an error and stays open. Selected keys missing from listData, or a blank
     * cache, are skipped, so an empty list can still be returned before the view closes.
     */
    private void returnData() {
        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (CollectionUtils.isEmpty(selectedRows)) {
            getView().showErrorNotification(ResManager.loadKDString("请选择字段。", "PrivacyLabelEntiryFieldPlugin_0", BOS_PRIVACY_PLUGIN));
        } else {
            List<Map<String, Object>> dataList = new ArrayList<>();
            String listData = getView().getPageCache().get("listData");
            if (StringUtils.isNotBlank(listData)) {
                Map<String, String> allDataMap = SerializationUtils.fromJsonString(listData, Map.class);
                for (ListSelectedRow row : selectedRows) {
                    String primaryKeyValue = row.getPrimaryKeyValue().toString();
                    String rowDataStr = allDataMap.get(primaryKeyValue);
                    if (StringUtils.isNotBlank(rowDataStr)) {
                        @SuppressWarnings("unchecked") Map<String, Object> rowData = SerializationUtils.fromJsonString(rowDataStr, Map.class);
                        dataList.add(rowData);
                    }
                }
            }
            getView().returnDataToParent(dataList);
            getView().close();
        }
    }


    /**
     * Data provider whose rows are built on demand from entity metadata; it shares the outer
     * plugin's idList and fastFilterValues and reads and writes the same page cache.
     */
    class PrivacyLabelEntiryFieldData extends ListDataProvider {

        private IFormView view;

        public IFormView getView() {
            return view;
        }

        public void setView(IFormView view) {
            this.view = view;
        }

        public PrivacyLabelEntiryFieldData(IFormView view) {
            this.view = view;
        }

        @Override
        public int getMaxCount() {
            // Reads the row count stored by the last getData run; before any run the list reports
            // 0.
            String dataCount = PrivacyLabelEntiryFieldPlugin.this.getPageCache().get("dataCount");
            if (StringUtils.isNotBlank(dataCount)) {
                return Integer.parseInt(dataCount);
            }
            return 0;
        }


        @Override
        public DynamicObjectCollection getData(int start, int limit) {

            MainEntityType dt = EntityMetadataCache.getDataEntityType("privacy_label_entityfield");
            DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection(dt, null);

            if (CollectionUtils.isEmpty(idList)) {
                return dynamicObjectCollection;
            }
            if (CollectionUtils.isEmpty(fastFilterValues)) {
                return dynamicObjectCollection;
            }

            // 每个应用 id 对应一个查询参数占位符
            StringBuilder placeholders = new StringBuilder();

            // Adds one placeholder per app id; three ids give ?,?,? once the trailing comma is
            // cut. idList is non-empty here, so the cut stays in range.
            for (String id : idList) {
                placeholders.append("?,");
            }
            // Limits the design table to form model types and binds idList in the same order as
            // the placeholders.
            String sql = String.format("select fid,fnumber,fbizappid,fmodeltype from t_meta_entitydesign tme where fmodeltype in ('BillFormModel','BaseFormModel','DynamicFormModel','ReportFormModel', 'MobileFormModel')\n" +
                    "and  fbizappid in (%s)", placeholders.substring(0, placeholders.length() - 1));

            Map<String, String> allDataMap = new HashMap<>(16);
            try (DataSet dataSet = DB.queryDataSet("PrivacyLabelEntiryFieldData.query", DBRoute.meta, sql, idList.toArray());) {
                IPageCache pageCache = getView().getPageCache();
                String listData = pageCache.get("listData");
                // Starts from rows cached by earlier calls, so keys from previous searches still
                // resolve for row clicks and returnData.
                if(StringUtils.isNotBlank(listData)){
                    allDataMap = SerializationUtils.fromJsonString(pageCache.get("listData"), Map.class);
                }

                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    String fid = row.getString("fid");
                    String entityNumber = row.getString("fnumber");
                    String appid = row.getString("fbizappid");
                    String modelType = row.getString("fmodeltype");
                    // The cloud and app are looked up from the row's app id; cloudNumber is taken
                    // from the cloud's id value.
                    DynamicObject cloudObject = BizCloudServiceHelp.getBizCloudByAppID(appid);
                    DynamicObject appObject = BizAppServiceHelp.getBizAppByID(appid);
                    ILocaleString appName = appObject.getLocaleString("name");
                    ILocaleString cloudName = cloudObject.getLocaleString("name");
                    String cloudNumber = (String) cloudObject.get("id");

                    if (!StringUtils.isEmpty(fid) && !StringUtils.isEmpty(entityNumber)) {
                        // A failure for one entity is logged and that entity is skipped, while
                        // rows already built for other entities are kept.
                        try {
                            EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(fid, MetaCategory.Entity);

                            LocaleString entityName = entityMetadata.getName();

                            // Only fields kept by PrivacyLabelFieldUtils against the entity's
                            // strategy map are listed; an empty result skips the entity.
                            Map<String, String> fieldStrategyMap = PrivacyLabelFieldUtils.getFieldStrategyMap(entityNumber);
                            Set<String> filteredFields = PrivacyLabelFieldUtils.getFilteredFields(entityMetadata, fieldStrategyMap);

                            if (CollectionUtils.isEmpty(filteredFields)) {
                                continue;
                            }
                            MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
                            Map<String, IDataEntityProperty> allFields = new HashMap<>(mainType.getAllFields());
                            for (String filteredField : filteredFields) {
                                IDataEntityProperty field = allFields.get(filteredField);
                                // Filtered names that have no property in the entity's field map
                                // are skipped.
                                if (field == null) {
                                    continue;
                                }

                                String tableName = field.getParent().getAlias();
                                // The table group is the parent alias, plus _ and the field's
                                // table group when one is set. Alias T_A with group 1 gives T_A_1,
                                // lowered below to t_a_1; an empty alias stays empty.
                                String tableGroup = StringUtils.isEmpty(tableName) ? tableName : String.format("%s%s", tableName, StringUtils.isBlank(field.getTableGroup()) ? "" : "_" + field.getTableGroup());
                                String fieldName = field.getAlias();

                                // Mobile form fields without an alias fall back to the field's
                                // name.
                                if ("MobileFormModel".equals(modelType) && StringUtils.isBlank(fieldName)) {
                                    fieldName = field.getName();
                                }

                                if (StringUtils.isNotEmpty(tableGroup)) {
                                    tableGroup = tableGroup.toLowerCase(Locale.ENGLISH);
                                }
                                if (StringUtils.isNotEmpty(fieldName)) {
                                    fieldName = fieldName.toLowerCase(Locale.ENGLISH);
                                }

                                DynamicObject dynamicObject = (DynamicObject) dt.createInstance();
                                dynamicObject.set("ffield_type", PrivacyPluginUtil.getFieldType(field));
                                dynamicObject.set("ftable_name", tableGroup);
                                dynamicObject.set("ffield_name", fieldName);
                                dynamicObject.set("ffield_desc", field.getDisplayName());
                                dynamicObject.set("ffield_ident", field.getName());
                                dynamicObject.set("fentity_name", entityName);
                                dynamicObject.set("fentity_number", entityNumber);
                                dynamicObject.set("fapp_name", appName);
                                dynamicObject.set("fapp_number", appid);
                                dynamicObject.set("fcloud_number", cloudNumber);
                                dynamicObject.set("fcloud_name", cloudName);
                                // approute holds the app's dbroute from getDBRouteById, or an
                                // empty string.
                                dynamicObject.set("approute", getDBRouteById(appid));

                                //用于选择
                                dynamicObject.set("name", String.format("%s(%s)", field.getDisplayName().toString(), entityName));
                                // The key joins entity number and field name with $, as in e1$f1.
                                // It serves as the row id, the listData key and the primary key
                                // read back on click.
                                String key = entityNumber + "$" + field.getName();
                                dynamicObject.set("id", key);

                                // Only rows passing the fast filter are listed and cached; a later
                                // row with the same key overwrites the cached JSON.
                                if (isEligibleRow(dynamicObject)) {
                                    dynamicObjectCollection.add(dynamicObject);
                                    allDataMap.put(key, SerializationUtils.toJsonString(dynamicObject));
                                }
                            }
                        } catch (Exception e) {
                            log.warn("标签字段搜索存在问题", e);
                        }
                    }
                }
            }
            if (!CollectionUtils.isEmpty(allDataMap)) {
                // The cache is written only when it holds rows, so an empty result leaves earlier
                // cached rows in place.
                getView().getPageCache().put("listData", SerializationUtils.toJsonString(allDataMap));
            }
            // dataCount is the number of rows built in this run, read back by getMaxCount.
            PrivacyLabelEntiryFieldPlugin.this.getPageCache().put("dataCount", String.valueOf(dynamicObjectCollection.size()));
            // Only the rows of the requested page, start .. start+limit-1, are listed.
            DynamicObjectCollection page = new DynamicObjectCollection(dt, null);
            page.addAll(dynamicObjectCollection.subList(Math.min(start, dynamicObjectCollection.size()), Math.min(start + limit, dynamicObjectCollection.size())));
            getQueryResult().setCollection(page);
            return page;

        }

        /**
         * Every fast-filter entry must match, and an entry matches when any of its field names
         * contains any of its values.
         */
        private boolean isEligibleRow(DynamicObject dynamicObject) {
            if (CollectionUtils.isEmpty(fastFilterValues)) {
                return true;
            }
            boolean eligibleRow = false;
            for (Map<String, List<Object>> fastFilterValue : fastFilterValues) {
                List<Object> fieldNames = fastFilterValue.get("FieldName");
                List<Object> value = fastFilterValue.get("Value");
                eligibleRow = isEligibleRow(fieldNames, value, dynamicObject);
                if (!eligibleRow) {
                    return false;
                }
            }
            return eligibleRow;
        }

        /**
         * Uses a substring match: field names [ffield_name, ftable_name] with value [phone] accept
         * a row whose ffield_name is fphone. An entry lacking FieldName or Value matches any row.
         */
        private boolean isEligibleRow(List<Object> fieldNames, List<Object> value, DynamicObject dynamicObject) {
            if (fieldNames == null || value == null) {
                return true;
            }

            for (Object fieldName : fieldNames) {
                String field = dynamicObject.getString(fieldName.toString());
                for (Object searchValue : value) {
                    if(field != null && field.contains(searchValue.toString())) {
                        return true;
                    }
                }
            }
            return false;
        }

        private String getDBRouteById(String appId) {
            // Reads only the dbroute of the bos_devportal_bizapp record with this app id, through
            // the cache; a missing record gives an empty string.
            DynamicObject app = BusinessDataServiceHelper.loadSingleFromCache(appId, "bos_devportal_bizapp", "dbroute");
            return (app == null) ? "" : app.getString("dbroute");
        }
    }
}
