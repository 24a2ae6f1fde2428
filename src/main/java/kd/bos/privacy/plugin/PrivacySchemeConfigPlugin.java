/*
 * Drives the editing form of a privacy scheme, which holds three entries: encryption rows,
 * desensitization rows and desensitization-authority rows. Choosing a data label empties those
 * entries and refills the encryption and desensitization rows from the label's field list. Load
 * and bind hooks rebuild the authority user lists, the per-language copies of multilingual rows
 * and the combo items, and save a snapshot of the encryption algorithms in the page cache. Save
 * runs a fixed chain of checks in beforeDoOperation; some end in a confirm dialog whose callback
 * runs save again with a marker that skips the chain. Steps share state through the page cache and
 * through beginInit/endInit pairs, including one that is opened before a batch fill and closed
 * after it.
 */
package kd.bos.privacy.plugin;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.privacy.PrivacyCenterUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlParameter;
import kd.bos.db.privacy.PrivacyDataCenterManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.RefEntityTypeCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.BeforeBatchFillEntryArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.CoreShowFormHelper;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Listens to row binding of both strategy grids, to F7 selection on the label and rule fields, to
 * the clicks wired in registerListener and initialize, and to the toolbar buttons. Each callback
 * below therefore fires only for the controls registered in those two methods.
 */
public class PrivacySchemeConfigPlugin extends AbstractBillPlugIn implements EntryGridBindDataListener, RowClickEventListener, BeforeF7SelectListener {

    private static final Log log = LogFactory.getLog(PrivacySchemeConfigPlugin.class);

    /**
     * Value of the language selector, and of a desensitization row's language column, that stands
     * for the default environment. filterEntryDataByLocale also treats an empty selector as this
     * value and treats an empty row language as belonging to it.
     */
    public static final String DEFAULT = "default";
    /**
     * Entity name that beforeF7Select queries to collect the labels other schemes already use, and
     * that the delete check loads a scheme record from.
     */
    private static final String SCHEME_ENTRY = "t_privacy_scheme_config";
    /**
     * Also used as the page-cache key for the JSON map of encryption row id to algorithm.
     * updateEncryptCache writes this map and checkContentChange reads it.
     */
    private static final String ENCRYPT_ENTRY = "t_privacy_scheme_encrypt";
    private static final String DECRYPT_ENTRY = "t_privacy_scheme_desen";
    private static final String DESENSITIZE_AUTHORITY = "desenauthority";
    private static final String AUTHORITY_FIELDIDENT = "authorityfieldident";
    private static final String DECRYPTION_CONTROL = "decryptioncontrol";
    private static final String DECRYPTION_FIELDIDENT = "decryptionfieldident";
    /**
     * Policy value used by checkDesensitizeAuthority: a row whose form, export and print policies
     * all equal it is rejected, just like a row whose three policies are all blank.
     */
    private static final String DESENSITIZE = "DESENSITIZE";

    private static final String DECRYPT_MESSAGE_TEMPLATE = "template";
    private static final String ENCRYPT_LABEL_ID = "encryptlabelid";
    private static final String DENSE_LABEL_ID = "denselabelid";
    private static final String FDESENSITIZE_RULE = "fdesensitize_rule";
    private static final String FDESEN_RULE_BASEDATA = "fdesen_rule_basedata";
    /**
     * Page-cache key for the JSON map of encryption scheme id to name. initEncryptionScheme builds
     * the map and checkEncryptionScheme reads it to name a disabled scheme in its error.
     */
    public static final String ENCRYPT_SCHEMES = "encryptSchemes";
    private static final String FDENSE_FIELD_TYPE = "fdense_field_type";
    private static final String FDESEN_RULE_BASEDATA_ID = "fdesen_rule_basedata_id";
    private static final String FDENSE_ENTITY_NUMBER = "fdense_entity_number";
    private static final String FDENSE_FIELD_IDENT = "fdense_field_ident";
    private static final String FDENSE_APP_NAME = "fdense_app_name";
    /**
     * Has three roles: the number of the no-desensitization rule, the algorithm value meaning no
     * encryption, and the page-cache key under which loadNoDesensitizationRules stores that rule's
     * id.
     */
    private static final String NO = "NO";
    public static final String DESEN_STRATEGY = "desenstrategy";

    private final String FDATALABELID = "fdatalabelid";

    private final String DENSE_LOCALE = "denselocale";

    private final String DENSEFIELDLOCALE = "fdensefieldlocale";
    private static final String SHOW_ENCRYPT_DATA = "showencryptdata";
    private static final String SHOW_DECRYPT_DATA = "showdecryptdata";
    private static final String FENCRYPT_FIELD_IDENT = "fencrypt_field_ident";
    private static final String FENCRYPT_FIELD_DESC = "fencrypt_field_desc";
    private static final String FENCRYPT_ALGORITHM = "fencrypt_algorithm";
    private static final String BOS_PRIVACY_PLUGIN = "bos-privacy-plugin";
    /**
     * Page-cache key prefix under which getFieldStrategyMap keeps, per entity number, the JSON form
     * of the field-to-strategy map.
     */
    private static final String CACHE_STRATEGY = "fieldStrategy";

    // 缓存脱敏策略字段.
    private static final String CACHE_DESENSITIZE_STRATEGY = "DesensitizeStrategy";

    /**
     * Raw SQL access used by checkStatus and queryExistEncryptAlgorithm. Both methods of this
     * implementation send the statement to the sys route with the given parameters.
     */
    private IDB idb = new IDB() {
        @Override
        public DataSet queryDataSet(String algoKey, DBRoute dbRoute, String sql, Object[] params) {
            return DB.queryDataSet("", DBRoute.of("sys"), sql, params);
        }

        @Override
        public <T> T query(DBRoute dbRoute, String sql, Object[] params, ResultSetHandler<T> rh) {
            return DB.query(new DBRoute("sys"), sql, params, rh);
        }
    };

    /**
     * This field and businessDataServiceHelper below pass every call straight to the static
     * QueryServiceHelper and BusinessDataServiceHelper methods with the same arguments. The
     * methods in this class that call through the fields go through the nested interfaces instead
     * of the static helpers.
     */
    private IQueryServiceHelper queryServiceHelper =  new IQueryServiceHelper() {
        @Override
        public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
            return QueryServiceHelper.query(entityName, selectFields, filters);
        }

        @Override
        public boolean exists(String entityName, QFilter[] qFilters) {
            return QueryServiceHelper.exists(entityName, qFilters);
        }
    };
    private IBusinessDataServiceHelper businessDataServiceHelper = new IBusinessDataServiceHelper() {
        @Override
        public Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
            return BusinessDataServiceHelper.loadFromCache(entityName, selectProperties, filters);
        }

        @Override
        public DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
            return BusinessDataServiceHelper.load(entityName, selectProperties, filters);
        }

        @Override
        public DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
            return BusinessDataServiceHelper.loadSingle(entityName, selectProperties, filters);
        }
    };

    @Override
    public void registerListener(EventObject e) {
        // The usertext cell opens the user picker through click. The listed toolbars send their
        // buttons, such as the show-filter toggles, to itemClick.
        this.addClickListeners("usertext");
        this.addItemClickListeners("tbmain", "toolbarap", "toolbarap1", "advcontoolbarap", "advcontoolbarap1");
        super.registerListener(e);

    }

    @Override
    public void initialize() {
        super.initialize();
        // 启用分录服务端过滤排序
        this.getModel().putContextVariable("MODEL_BOSENTRYSERVERFILTERSORT", true);

        // Both strategy grids send their row binding to entryGridBindData, which hides rows
        // according to the filter flags and the selected language before the rows reach the
        // client.
        EntryGrid entryGrid = this.getControl(ENCRYPT_ENTRY);
        entryGrid.addDataBindListener(this);
        EntryGrid decryptEntryGrid = this.getControl(DECRYPT_ENTRY);
        decryptEntryGrid.addDataBindListener(this);
        this.addClickListeners(AUTHORITY_FIELDIDENT, DECRYPTION_FIELDIDENT, DECRYPT_MESSAGE_TEMPLATE);
        // The label field and the desensitization-rule field get list filters in beforeF7Select.
        // Both controls are cast to BasedataEdit here, so both keys must remain base-data fields.
        BasedataEdit dataLabel = (BasedataEdit) this.getView().getControl(FDATALABELID);
        dataLabel.addBeforeF7SelectListener(this);
        BasedataEdit desenRule = (BasedataEdit) this.getView().getControl(FDESEN_RULE_BASEDATA);
        desenRule.addBeforeF7SelectListener(this);
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {

        // With no operation result, this method returns before anything else runs, so cache
        // clearing and batch-fill refreshing are skipped as well.
        if (e.getOperationResult() == null) {
            return;
        }

        // After a save from a bill page, and after a delete, the privacy data center cache is
        // cleared so that later reads pick up the saved rules.
        if ("savesplittask".equals(e.getOperateKey()) && this.getView().getFormShowParameter() instanceof BillShowParameter) {
            clearCache();

        } else if ("delete".equals(e.getOperateKey())) {
            clearCache();
        } else if ("batchfillentry_desen".equals(e.getOperateKey())) {
            // Ends the model init phase and then redraws the rule cell of every desensitization
            // row, so the values written by the batch fill are shown.
            this.getModel().endInit();
            int entryRowCount = this.getModel().getEntryRowCount(DECRYPT_ENTRY);
            for (int i = 0; i < entryRowCount; i++) {
                this.getView().updateView(FDESEN_RULE_BASEDATA, i);
            }
        } else if ("batchfillentry_encrypt".equals(e.getOperateKey())) {
            // Pairs with the beginInit that beforeDoOperation calls for batchfillentry_encrypt.
            // After endInit, every algorithm cell is redrawn one row at a time.
            this.getModel().endInit();
            int entryRowCount = this.getModel().getEntryRowCount(ENCRYPT_ENTRY);
            for (int i = 0; i < entryRowCount; i++) {
                this.getView().updateView(FENCRYPT_ALGORITHM, i);
            }
        }

        // Each error message is cut at its first 。 and the pieces are joined with ，, then the last
        // separator is removed. For the messages "Task A。details" and "Task B", the placeholder
        // becomes "Task A，Task B".
        List<OperateErrorInfo> errorResult = e.getOperationResult().getAllErrorInfo();
        StringBuilder sb = new StringBuilder();
        DynamicObjectCollection authority = getModel().getEntryEntity(DESENSITIZE_AUTHORITY);
        // True when authority rows exist but the global desensitization-permission switch is off.
        // In that case the user is also reminded to turn the switch on.
        Boolean needDesenPermReminder = !isCheckDesenPerm() && authority.size() > 0;
        if (errorResult.size() > 0) {
            e.getOperationResult().setShowMessage(false);
            for (OperateErrorInfo opInfo : errorResult) {
                String message = opInfo.getMessage();
                if (StringUtils.isNotBlank(message)) {
                    String[] split = message.split("。");
                    sb.append(split[0]).append("，");
                }
            }
            if (StringUtils.isNotBlank(sb)) {
                sb = sb.deleteCharAt(sb.length() - 1);
            }
            String error = String.format(ResManager.loadKDString("加密算法已调整，任务%s已产生，请前往“隐私中心-数据处理”菜单执行相关任务。",
                    "PrivacySchemeConfigPlugin_0", BOS_PRIVACY_PLUGIN), sb);
            // With the privacy_task callback id, confirmCallBack shows the switch reminder after
            // the task message is closed, so the two dialogs appear one after the other instead of
            // overlapping.
            if (needDesenPermReminder) {
                ConfirmCallBackListener listener = new ConfirmCallBackListener("privacy_task", this);
                this.getView().showConfirm(error, MessageBoxOptions.OK, listener);
            } else {
                this.getView().showConfirm(error, MessageBoxOptions.OK);
            }
        } else if (needDesenPermReminder) {
            // Shown only when the operation returned no errors. The text is the same reminder that
            // confirmCallBack shows after the task message.
            String message = ResManager.loadKDString("为保证脱敏权限配置生效，请前往“隐私中心-全局控制”菜单开启“脱敏权限策略”开关。",
                    "PrivacySchemeConfigPlugin_20", BOS_PRIVACY_PLUGIN);
            this.getView().showConfirm(message, MessageBoxOptions.OK);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        // Field-selector results come back through closedCallBack under the action ids
        // addAuthorityEntry and addDecryptionEntry. The template form returns under
        // templateCallBack.
        switch (source.getKey()) {
            case AUTHORITY_FIELDIDENT:
                showFormPrivacySchemeFieldSelect("addAuthorityEntry");
                break;
            case DECRYPTION_FIELDIDENT:
                showFormPrivacySchemeFieldSelect("addDecryptionEntry");
                break;
            case DECRYPT_MESSAGE_TEMPLATE:
                showForm("privacy_decrypt_message");
                break;
            case "usertext":
                showUserForm();
                break;
        }
    }

    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        if ("showdesendata".equals(key)) {
            this.getModel().setValue(SHOW_DECRYPT_DATA, true);
            this.getView().setVisible(true, "alldesendata");
            this.getView().setVisible(false, "showdesendata");
            this.getView().updateView(DECRYPT_ENTRY);
        } else if ("alldesendata".equals(key)) {
            this.getModel().setValue(SHOW_DECRYPT_DATA, false);
            this.getView().setVisible(false, "alldesendata");
            this.getView().setVisible(true, "showdesendata");
            this.getView().updateView(DECRYPT_ENTRY);
        } else if ("showencrydata".equals(key)) {
            this.getModel().setValue(SHOW_ENCRYPT_DATA, true);
            this.getView().setVisible(true, "allencrydata");
            this.getView().setVisible(false, "showencrydata");
            this.getView().updateView(ENCRYPT_ENTRY);
        } else if ("allencrydata".equals(key)) {
            this.getModel().setValue(SHOW_ENCRYPT_DATA, false);
            this.getView().setVisible(false, "allencrydata");
            this.getView().setVisible(true, "showencrydata");
            this.getView().updateView(ENCRYPT_ENTRY);
        }
    }

    /**
     * 弹出用户授权列表
     */
    private void showUserForm() {
        // Opens a multi-select list for the focused authority row. The list form depends on the
        // row's user type, and the chosen rows come back through closedCallBack to addUserData.
        EntryGrid desenauthority = this.getControl("desenauthority");
        DynamicObjectCollection dataEntitys = getModel().getEntryEntity(DESENSITIZE_AUTHORITY);
        if (dataEntitys == null || dataEntitys.isEmpty()) return;
        // The focused grid row is used as an index into the model collection, both to read that
        // row's user type and to read its current selections.
        int focusRow = desenauthority.getEntryState().getFocusRow();
        String usertype = dataEntitys.get(focusRow).getString("usertype");
        if(StringUtils.isBlank(usertype)){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择用户类型。","PrivacySchemeConfigPlugin_24",BOS_PRIVACY_PLUGIN));
            return;
        }
        String formId = "";
        String actionId = "";

        List<Object> pkIds = new ArrayList<>();
        // Type 0 opens bos_user, 1 opens bos_usergroup, 2 opens perm_role and 3 opens
        // perm_busirole. The action id is the name of the multi-base-data field that addUserData
        // later fills; for example, type 2 uses permroles.
        if ("0".equals(usertype)) {
            formId ="bos_user";
            actionId ="userfields";
            // Ids already in the field are collected so the list opens with them preselected. Null
            // entries and entries without fbasedataid are left out.
            DynamicObjectCollection userfields = dataEntitys.get(focusRow).getDynamicObjectCollection("userfields");
            userfields.forEach(user -> {
                if (user != null && user.getDynamicObject("fbasedataid") != null) {
                    pkIds.add(user.getString("fbasedataid.id"));
                }
            });
         } else if ("1".equals(usertype)) {
            formId ="bos_usergroup";
            actionId ="usergrps";
            DynamicObjectCollection usergrps = dataEntitys.get(focusRow).getDynamicObjectCollection("usergrps");
            usergrps.forEach(user -> {
                if (user != null && user.getDynamicObject("fbasedataid") != null) {
                    pkIds.add(user.getString("fbasedataid.id"));
                }
            });
        } else if ("2".equals(usertype)) {
            formId ="perm_role";
            actionId ="permroles";
            DynamicObjectCollection permroles = dataEntitys.get(focusRow).getDynamicObjectCollection("permroles");
            permroles.forEach(user -> {
                if (user != null && user.getDynamicObject("fbasedataid") != null) {
                    pkIds.add(user.getString("fbasedataid.id"));
                }
            });
        } else if ("3".equals(usertype)) {
            formId ="perm_busirole";
            actionId ="permbusiroles";
            DynamicObjectCollection permbusiroles = dataEntitys.get(focusRow).getDynamicObjectCollection("permbusiroles");
            permbusiroles.forEach(user -> {
                if (user != null && user.getDynamicObject("fbasedataid") != null) {
                    pkIds.add(user.getString("fbasedataid.id"));
                }
            });
        }
        // The list is created as multi-select. Preselection is set only when at least one id was
        // collected.
        ListShowParameter parameter = CoreShowFormHelper.createShowListForm(formId, true);
        if (!pkIds.isEmpty()) {
            parameter.setSelectedRows(pkIds.toArray());
        }
        parameter.setCloseCallBack(new CloseCallBack(this, actionId));
        this.getView().showForm(parameter);
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // For the label field, the list is limited to labels that no other scheme record
        // references. Those labels are read from SCHEME_ENTRY with the current primary key
        // excluded, so the scheme's own label stays selectable.
        if ("fdatalabelid".equals(event.getProperty().getName())) {
            ListShowParameter param = (ListShowParameter) event.getFormShowParameter();
            Object pkValue = this.getModel().getDataEntity().getPkValue();
            QFilter filter = new QFilter("id", "!=", pkValue);
            DynamicObjectCollection selectedLabel = queryServiceHelper.query(SCHEME_ENTRY, FDATALABELID, new QFilter[]{filter});
            List<Object> selectedLabelId = new ArrayList<>(selectedLabel.size());
            for (DynamicObject dynamicObject : selectedLabel) {
                selectedLabelId.add(dynamicObject.get(FDATALABELID));
            }
            QFilter labelFilter = new QFilter("id", "not in", selectedLabelId);
            param.getListFilterParameter().getQFilters().add(labelFilter);
        } else if ("fdesen_rule_basedata".equals(event.getProperty().getName())) {
            ListShowParameter param = (ListShowParameter) event.getFormShowParameter();
            // For the rule field, only rules whose comma-separated range contains this row's field
            // type, or contains all, are listed, sorted by createtime.
            Object fieldType = this.getModel().getValue("fdense_field_type", event.getRow());

            // The type must have a comma on each side. A row typed 1112 gives the pattern
            // %,1112,%, which matches a stored range ,1111,1112, but does not match a range stored
            // as 1112 with no commas around it.
            QFilter filter = new QFilter("range", "like", String.format("%s,%s,%s", "%", fieldType, "%"))
                    .or("range", "like", String.format("%s,%s,%s", "%", "all", "%"));

            param.getListFilterParameter().getQFilters().add(filter);
            param.getListFilterParameter().setOrderBy("createtime");
        }
    }

    private void showFormPrivacySchemeFieldSelect(String actionId) {

        // The selector receives this page id and the scheme id as custom parameters. What it
        // returns is read in closedCallBack as rows with fieldident, fieldname, entityname,
        // entitynumber and labelid, and written by addEntryDataByEntryKey.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParam("mainPageId", this.getView().getPageId());
        showParameter.setCustomParam("schemeId", this.getModel().getDataEntity().getPkValue());
        showParameter.setFormId("privacy_scheme_fieldsel");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, actionId));
        this.getView().showForm(showParameter);

    }

    private void showForm(String formId) {

        // Passes the current template text and the entity name to the given form. The value the
        // form returns is written back as the new template in closedCallBack.
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        String content = (String) (this.getView().getModel().getValue(DECRYPT_MESSAGE_TEMPLATE));
        parameter.setFormId(formId);
        parameter.setCustomParam("entityNumber", this.getModel().getDataEntityType().getName());
        parameter.setCustomParam("value", content);
        parameter.setCloseCallBack(new CloseCallBack(this, "templateCallBack"));
        this.getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Dispatches on the action id set when each child form was opened. The four user action
        // ids are also the field keys that addUserData writes to.
        if ("addAuthorityEntry".equals(actionId)) {
            DynamicObjectCollection returnData = (DynamicObjectCollection) closedCallBackEvent.getReturnData();
            addEntryDataByEntryKey(returnData, DESENSITIZE_AUTHORITY, "authority");
        } else if ("addDecryptionEntry".equals(actionId)) {
            DynamicObjectCollection returnData = (DynamicObjectCollection) closedCallBackEvent.getReturnData();
            addEntryDataByEntryKey(returnData, DECRYPTION_CONTROL, "decryption");
        } else if ("templateCallBack".equals(actionId) && closedCallBackEvent.getReturnData() != null) {
            this.getModel().setValue(DECRYPT_MESSAGE_TEMPLATE, closedCallBackEvent.getReturnData());

        } else if ("userfields".equals(actionId)) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            addUserData(returnData, actionId);
        } else if ("usergrps".equals(actionId)) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            addUserData(returnData, actionId);
        } else if ("permroles".equals(actionId)) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            addUserData(returnData, actionId);
        } else if ("permbusiroles".equals(actionId)) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            addUserData(returnData, actionId);
        }

    }

    private void addUserData(ListSelectedRowCollection returnData, String fieldKey) {
        // Nothing is written when the list closes with no selection, so cancelling the list keeps
        // the row's previous users.
        if(CollectionUtils.isEmpty(returnData)) return;
        try (EntityTraceSpan span = EntityTracer.create("addUserData", "PrivacySchemeConfigPlugin.addUserData")) {
            IDataModel model = this.getModel();
            // Writes to the authority entry's current row, which is expected to be the same row
            // whose focus opened the list in showUserForm.
            int rowIndex = model.getEntryCurrentRowIndex(DESENSITIZE_AUTHORITY);
            Object[] userRowPk = new Object[returnData.size()];
            StringBuilder userBillNo = new StringBuilder();
            StringBuilder userText = new StringBuilder();
            // Collects the primary keys for the field value and the names, each followed by ；, for
            // the display text. Bill numbers are collected only for the trace tags.
            for (int i = 0; i < returnData.size(); i++) {
                ListSelectedRow data = returnData.get(i);
                String billNo = data.getBillNo();

                String name = data.getName();
                userText.append(name).append("；");
                userBillNo.append(billNo).append("；");
                userRowPk[i] = data.getPrimaryKeyValue();

            }
            // Trace tags are added only when the span records in real time, so nothing is tagged
            // otherwise.
            if(span.isRealtime()) {
                span.addLocaleTag("userRowPk", userRowPk);
                span.addLocaleTag("userBillNo", userBillNo);
                span.addLocaleTag("userText", userText);
            }
            // The key array replaces the whole value of the multi-base-data field on that row;
            // earlier selections are not merged in.
            model.setValue(fieldKey, userRowPk, rowIndex);
            // Display text is limited to 255 characters: the first 252 characters plus three dots.
            // For example, 300 characters of joined names become 255 characters.
            if (userText.length() > 255) {
                String subUserText = userText.substring(0, 252) + "...";
                this.getModel().setValue("usertext", subUserText, rowIndex);
            } else {
                this.getModel().setValue("usertext", userText, rowIndex);
            }

        }
    }

    private void addEntryDataByEntryKey(DynamicObjectCollection returnData, String entryKey, String prefix) {
        // An empty selection changes nothing and appends no rows.
        if(CollectionUtils.isEmpty(returnData)) return;
        IDataModel model = this.getModel();
        int rowIndex = model.getEntryCurrentRowIndex(entryKey);
        // One row already exists at the current index, so only size minus one rows are appended.
        // Three returned fields append two rows, and the loop fills the current row and the next
        // two.
        if (returnData.size() > 1) {
            model.appendEntryRow(entryKey, rowIndex, returnData.size() - 1);
        }
        for (DynamicObject returnDatum : returnData) {
            // Column keys are the prefix plus a fixed suffix. With the prefix authority, this
            // writes authorityfieldident, authorityfieldname, authorityentityname,
            // authorityentitynumber and authoritylabelid.
            this.getModel().setValue(prefix + "fieldident", returnDatum.get("fieldident"), rowIndex);
            this.getModel().setValue(prefix + "fieldname", returnDatum.get("fieldname"), rowIndex);
            this.getModel().setValue(prefix + "entityname", returnDatum.get("entityname"), rowIndex);
            this.getModel().setValue(prefix + "entitynumber", returnDatum.get("entitynumber"), rowIndex);
            this.getModel().setValue(prefix + "labelid", returnDatum.get("labelid"), rowIndex);
            rowIndex++;
        }
    }


    public void beforePropertyChanged(PropertyChangedArgs e) {
        // Cell updates on the encryption grid are stopped while an algorithm changes.
        // propertyChanged turns them back on and redraws the grid once.
        if (e.getProperty().getName().equals(FENCRYPT_ALGORITHM)) {
            EntryGrid entryGrid = this.getControl(ENCRYPT_ENTRY);
            entryGrid.setStopUpdateCell(true);
        }
    }

    @Override
    public void loadData(LoadDataEventArgs e) {
        super.loadData(e);
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Changing the label rebuilds the scheme content from scratch: all three entries are
        // emptied and refilled from the newly chosen label, and manual edits to the old rows are
        // lost.
        if (FDATALABELID.equalsIgnoreCase(e.getProperty().getName())) {
            // ‘标签’字段
            DynamicObject datalabel = (DynamicObject) this.getModel().getValue(FDATALABELID);

            // 清空实体
            this.getModel().deleteEntryData(ENCRYPT_ENTRY);
            this.getModel().deleteEntryData(DECRYPT_ENTRY);
            this.getModel().deleteEntryData(DESENSITIZE_AUTHORITY);

            // 恢复默认多语言环境标签
            this.getModel().getDataEntity().set(DENSE_LOCALE, DEFAULT);
            // The language selector is reset to default so that the refilled desensitization grid
            // first shows the default-language rows.
            this.getView().updateView(DENSE_LOCALE);

            // 开始初始化，填充数据期间不触发值更新事件
            this.getModel().beginInit();

            // 填充数据
            loadPrivacyDataTags(datalabel == null ? null : datalabel.get("id"));

            // 结束初始化并刷新缓存
            this.getModel().endInit();
            // Language copies are added only after endInit and updateCache, so they are built from
            // the rows just loaded.
            this.getModel().updateCache();

            // 脱敏方案，“脱敏规则” 存在多语言标签的情况要补充，还是通过默认的多语言标签
            complementDenseMultiData();

            this.getView().updateView(ENCRYPT_ENTRY);
            this.getView().updateView(DECRYPT_ENTRY);
        } else if (DENSE_LOCALE.equalsIgnoreCase(e.getProperty().getName())) {
            // Switching language only rebinds the grid. filterEntryDataByLocale then shows the
            // rows of the new language and hides the others.
            this.getView().updateView(DECRYPT_ENTRY);
        } else if (e.getProperty().getName().equals(SHOW_ENCRYPT_DATA)) {
            this.getView().updateView(ENCRYPT_ENTRY);
        } else if (e.getProperty().getName().equals(SHOW_DECRYPT_DATA)) {
            this.getView().updateView(DECRYPT_ENTRY);
        } else if (e.getProperty().getName().equals(FENCRYPT_ALGORITHM)) {
            // Turns cell updates back on after beforePropertyChanged stopped them, then redraws
            // the whole encryption grid once.
            EntryGrid entryGrid = this.getControl(ENCRYPT_ENTRY);
            entryGrid.setStopUpdateCell(false);
            this.getView().updateView(ENCRYPT_ENTRY);
        } else if (e.getProperty().getName().equals(FDESEN_RULE_BASEDATA)) {
            // Only the first entry of the change set is read, so this branch handles one edited
            // row per event.
            ChangeData changeData = e.getChangeSet()[0];
            String value = (String) this.getModel().getValue(DENSE_LOCALE);
            DynamicObject oldValue = (DynamicObject) changeData.getOldValue();
            DynamicObject newValue = (DynamicObject) changeData.getNewValue();
            DynamicObject changeRowData = changeData.getDataEntity();
            String fieldType = changeRowData.getString(FDENSE_FIELD_TYPE);

            //如果语言为默认，且数据类型为多语言文本，则多语言数据也要更新
            if ("1112".equals(fieldType) && StringUtils.equals(value, DEFAULT)) {
                // Propagation needs the old rule id to find sibling language rows that still hold
                // it. A first assignment, where the old value is empty, does not propagate.
                if (oldValue != null) {
                    updateDenseMultiData(oldValue.getPkValue(), newValue == null ? null : newValue.getPkValue(), changeData.getRowIndex());
                }
            }
            // A new rule also resets the row's strategy: the NO rule makes the strategy read-only
            // and sets PLAINTEXT, and any other rule makes it editable and sets DESENSITIZE.
            if (newValue != null) {
                int rowIndex = changeData.getRowIndex();
                String ruleNumber = newValue.getString("number");
                handleDesenStrategy(ruleNumber, rowIndex, true);
            }

        } else if ("usertype".equals(e.getProperty().getName())) {
            // A new user type makes the row's selection text invalid, so usertext, userfields and
            // usergrps are cleared on that row.
            ChangeData changeData = e.getChangeSet()[0];
            int rowIndex = changeData.getRowIndex();
            this.getModel().setValue("usertext", null, rowIndex);
            this.getModel().setValue("userfields", null, rowIndex);
            this.getModel().setValue("usergrps", null, rowIndex);
        } else if ("usertext".equals(e.getProperty().getName())) {
            ChangeData changeData = e.getChangeSet()[0];
            String newValue = (String) changeData.getNewValue();
            // Clearing the text clears all four user lists of that row, so the text and the
            // selections stay consistent.
            if (newValue == null || StringUtils.isBlank(newValue)) {
                int rowIndex = changeData.getRowIndex();
                this.getModel().setValue("userfields", null, rowIndex);
                this.getModel().setValue("usergrps", null, rowIndex);
                this.getModel().setValue("permroles", null, rowIndex);
                this.getModel().setValue("permbusiroles", null, rowIndex);
            }
        } else if (e.getProperty().getName().equals(DESEN_STRATEGY)) {

            // A strategy change on a multilingual row, while the selector shows default, is copied
            // to that field's sibling rows that held the same old strategy. An empty old strategy
            // is not propagated.
            ChangeData changeData = e.getChangeSet()[0];
            String value = (String) this.getModel().getValue(DENSE_LOCALE);
            String oldValue = (String) changeData.getOldValue();
            String newValue = (String) changeData.getNewValue();
            DynamicObject changeRowData = changeData.getDataEntity();
            String fieldType = changeRowData.getString(FDENSE_FIELD_TYPE);

            if ("1112".equals(fieldType) && StringUtils.equals(value, DEFAULT) && StringUtils.isNotEmpty(oldValue)) {
                int rowIndex = changeData.getRowIndex();
                DynamicObject currentRow = this.getModel().getEntryRowEntity(DECRYPT_ENTRY, rowIndex);
                // Siblings share app name, entity number and field identifier, joined with $ as in
                // updateDenseMultiData, giving keys such as app$entity$field.
                String key = String.format("%s$%s$%s", currentRow.getString(FDENSE_APP_NAME), currentRow.getString(FDENSE_ENTITY_NUMBER), currentRow.getString(FDENSE_FIELD_IDENT));
                int rowCount = this.getModel().getEntryRowCount(DECRYPT_ENTRY);
                for (int i = 0; i < rowCount; i++) {
                    if (i == rowIndex) continue;
                    DynamicObject row = this.getModel().getEntryRowEntity(DECRYPT_ENTRY, i);
                    String entityNumber = row.getString(FDENSE_ENTITY_NUMBER);
                    String fieldIdent = row.getString(FDENSE_FIELD_IDENT);
                    String appName = row.getString(FDENSE_APP_NAME);
                    String rowKey = String.format("%s$%s$%s", appName, entityNumber, fieldIdent);
                    // A sibling holding a different strategy keeps it, so a per-language strategy
                    // that differs from the old value survives the change.
                    if (StringUtils.equals(key, rowKey) && oldValue.equals(row.getString(DESEN_STRATEGY))) {
                        this.getModel().setValue(DESEN_STRATEGY, newValue, i);
                    }
                }
            }
        }
    }

    @Override
    public void beforeBatchFillEntry(BeforeBatchFillEntryArgs e) {
        // Adds a condition to the batch fill. For the rule column, a target row is filled only
        // when its language matches the selector and the chosen rule's range allows its field
        // type. Rows of other columns pass as before.
        e.setPredicate(e.getPredicate().and(rowItem -> {
            IDataEntityProperty selProp = rowItem.getSelProp();
            boolean isFull = true;
            if (FDESEN_RULE_BASEDATA.equals(selProp.getName())) {
                DynamicObject currentRow = this.getModel().getEntryRowEntity(DECRYPT_ENTRY, rowItem.getRow());
                String fieldType = currentRow.getString(FDENSE_FIELD_TYPE);
                String denseLocale = (String) this.getModel().getValue(DENSE_LOCALE);
                String denseFieldLocale = currentRow.getString(DENSEFIELDLOCALE);
                // A row with no language belongs to the default environment and compares equal to
                // a default selector.
                if (StringUtils.isBlank(denseFieldLocale)) denseFieldLocale = DEFAULT;

                if (!denseLocale.equals(denseFieldLocale)){
                    // 当前多语言环境，与批填行值不同不批填
                    return false;
                }

                DynamicObject desenRule = (DynamicObject)rowItem.getValue();      // 选点值
                if (desenRule != null) {
                    String ruleRange = desenRule.getString("range");
                    if (StringUtils.isNotBlank(ruleRange)) {
                        // Tokens are checked in order. all, or a token equal to the field type,
                        // accepts and stops; any other token rejects unless a later token accepts.
                        // Range 1111,1112 accepts a 1112 row and rejects a 1113 row; a blank range
                        // or an empty chosen rule accepts.
                        String[] rangeStr = ruleRange.split(",");
                        for (String range : rangeStr) {
                            if (StringUtils.isBlank(range)) {
                                continue;
                            }
                            if ("all".equals(range)) {
                                isFull = true;
                                break;
                            }
                            if (fieldType.equals(range)) {
                                isFull = true;
                                break;
                            }
                            isFull = false;
                        }
                    }
                }

                // 如果满足条件并且是多语言，要把多语言字段也要更新
                if (isFull && "1112".equals(fieldType)) {
                    DynamicObject oldValue = (DynamicObject) currentRow.get(FDESEN_RULE_BASEDATA);
                    DynamicObject newValue = (DynamicObject) rowItem.getValue();

                    // Same propagation as a single edit, but only when both the selector and the
                    // row are default, and it runs before the fill writes the new value to this
                    // row.
                    if (oldValue != null && StringUtils.equals(denseLocale, DEFAULT) && StringUtils.equals(denseFieldLocale, DEFAULT)) {
                        updateDenseMultiData(oldValue.getPkValue(), newValue == null ? null : newValue.getPkValue(), rowItem.getRow());
                    }
                }
            }
            return isFull;
        }));

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // The show-all buttons start hidden; itemClick swaps the two buttons of each pair when a
        // filter is toggled.
        this.getView().setVisible(false, "alldesendata", "allencrydata");

        boolean isShowDesenstrategy = false;

        // The strategy column is shown only while the global checkdesenperm flag is on; with no
        // global control record it stays hidden.
        DynamicObject globalControl = PrivacyCenterUtils.getService().getGlobalControl().getGlobalControl();
        if (globalControl != null && globalControl.getBoolean("checkdesenperm")) {
            isShowDesenstrategy = true;
        }
        this.getView().setVisible(isShowDesenstrategy, new String[]{DESEN_STRATEGY});

        // 多语言环境，隐藏或显示多语言列
        initDenseLocaleCombo();
        initEncryptionScheme();
        this.getView().getPageCache().put("BOS.setRowDataByNumberAutoAddRow", "false");

        // 如果方案还在发布，要变为不可编辑状态
        if ("0".equals(this.getModel().getValue("fscheme_status"))) { // 0 表示 ‘正在发布中’
            ((IBillView) this.getView()).setBillStatus(BillOperationStatus.VIEW);
            this.getView().showTipNotification(ResManager.loadKDString("方案正在发布中，不允许编辑。",
                    "PrivacySchemeConfigPlugin_1", BOS_PRIVACY_PLUGIN));
        }
        // A scheme in a non-default group hides advconap. The default group has primary key 0, the
        // same value getGroupId returns when no group is set.
        DynamicObject group = (DynamicObject) getModel().getValue("group");
        if (group != null && !Long.valueOf(0L).equals(group.getPkValue())) {
            getView().setVisible(false, "advconap");
        }

        // Each entry is passed to PrivacyPluginUtil.bindData together with its column names and
        // entity numbers for app, cloud and entity; the authority entry gets only its entity pair.
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObjectCollection t_privacy_scheme_desen = dataEntity.getDynamicObjectCollection("t_privacy_scheme_desen");
        QueryConfigPrivacy appConfig = new QueryConfigPrivacy("fdense_app_name", "fdense_app_number", "bos_devportal_bizapp");
        QueryConfigPrivacy cloudConfig = new QueryConfigPrivacy("fdense_cloud_name", "fdense_cloud_number","bos_devportal_bizcloud");
        QueryConfigPrivacy entityConfig = new QueryConfigPrivacy("fdense_entity_name", "fdense_entity_number","bos_entityinfo");
        PrivacyPluginUtil.bindData(t_privacy_scheme_desen,appConfig,cloudConfig,entityConfig);

        DynamicObjectCollection t_privacy_scheme_encrypt = dataEntity.getDynamicObjectCollection("t_privacy_scheme_encrypt");
        QueryConfigPrivacy appConfig1 = new QueryConfigPrivacy("fencrypt_app_name", "fencrypt_app_number", "bos_devportal_bizapp");
        QueryConfigPrivacy cloudConfig1 = new QueryConfigPrivacy("fencrypt_cloud_name", "fencrypt_cloud_number","bos_devportal_bizcloud");
        QueryConfigPrivacy entityConfig1 = new QueryConfigPrivacy("fencrypt_entity_name", "fencrypt_entity_number","bos_entityinfo");
        PrivacyPluginUtil.bindData(t_privacy_scheme_encrypt,appConfig1,cloudConfig1,entityConfig1);

        DynamicObjectCollection desenauthority = dataEntity.getDynamicObjectCollection("desenauthority");
        QueryConfigPrivacy entityConfig2 = new QueryConfigPrivacy("authorityentityname", "authorityentitynumber","bos_entityinfo");
        PrivacyPluginUtil.bindData(desenauthority,entityConfig2);



        // Display-only values set while binding must not mark the form as modified, so the changed
        // flag is reset as the last step.
        getModel().setDataChanged(false);
    }

    @Override
    public void afterLoadData(EventObject e) {
        // 加载时判断方案是否正在发布
        if (checkStatus()) {
            // fscheme_status is set from checkStatus on every load. afterBindData reads it and
            // switches the bill to view mode when it is 0.
            this.getModel().setValue("fscheme_status", 0); //表示正在发布中
        } else {
            this.getModel().setValue("fscheme_status", 1); //表示已经发布
        }

        DynamicObject dataEntity = getModel().getDataEntity();
        DynamicObjectCollection desenauthority = dataEntity.getDynamicObjectCollection(DESENSITIZE_AUTHORITY);
        // Authority user selections are read with SQL from t_privacy_scheme_permuser for every
        // authority entry that belongs to this scheme id.
        Long schemeId = dataEntity.getLong("id");
        SqlParameter[] param = new SqlParameter[1];
        param[0] = new SqlParameter(":fid", java.sql.Types.BIGINT, schemeId);

        String sql = "select fentryid,fbasedataid,fpermrolesId,ftype from t_privacy_scheme_permuser "
                + "where fentryid in (select fentryid from t_privacy_desen_authority where fid = ?)";
        // Groups the rows by ftype into lists of (entry id, selected id) pairs. ftype uses the
        // same codes 0 to 3 as usertype.
        Map<String, List<Tuple<Long, Object>>> mapFentry = DB.query(DBRoute.of("sys"), sql, param, rs -> {
            Map<String, List<Tuple<Long, Object>>> map = new HashMap<>();

            while (rs.next()) {
                String type = rs.getString("ftype");
                Long entryId = rs.getLong("fentryid");
                // A non-blank fpermrolesid is kept as text; otherwise fbasedataid is read as a
                // long.
                Object value = StringUtils.isBlank(rs.getString("fpermrolesid")) ? rs.getLong("fbasedataid") : rs.getString("fpermrolesid");
                map.computeIfAbsent(type, k -> new ArrayList<>(6)).add(new Tuple(entryId, value));
            }
            return map;
        });

        Map<Long, Map<Object, String>> mapResult = new HashMap<>(8);
        // For each type, names are loaded once for all of its ids from the entity that
        // getEntityNameByKey returns, and then stored per entry id. An unknown type gives no
        // entity name and is skipped.
        mapFentry.forEach((key, value) -> {
            Set<Object> set = new HashSet<>(8);
            for (Tuple<Long, Object> tuple : value) {
                set.add(tuple.item2);
            }
            QFilter[] qFilters = new QFilter[]{new QFilter("id", "in",set)};
            String entityName = getEntityNameByKey(key);
            if(!entityName.isEmpty()) {
                DynamicObject[] result = BusinessDataServiceHelper.load(entityName, "id,name", qFilters);
                if (result != null) {
                    Map<Object, String> map = Arrays.stream(result)
                            .filter(obj -> obj.get("id") != null && obj.getString("name") != null)
                            .collect(Collectors.toMap(obj -> obj.get("id"), obj -> obj.getString("name")));
                    for (Tuple<Long, Object> tuple : value) {
                        Long entryId = tuple.item1;
                        Object basedataid = tuple.item2;
                        mapResult.computeIfAbsent(entryId, k -> new HashMap<>(8)).put(basedataid, map.get(basedataid));
                    }
                }
            }

        });

        // These reference types give their shape to the placeholder base-data objects that
        // addBaseDataToCollection builds for each user list.
        RefEntityType permrolesType = RefEntityTypeCache.getRefEntityType("perm_role",false);
        RefEntityType usergrpsType = RefEntityTypeCache.getRefEntityType("bos_usergroup",false);
        RefEntityType userfieldsType = RefEntityTypeCache.getRefEntityType("bos_user",false);
        RefEntityType permbusirolesType = RefEntityTypeCache.getRefEntityType("perm_busirole",false);

        // 遍历 DynamicObjectCollection 并传递所需信息
        for (DynamicObject row : desenauthority) {
            DynamicObjectCollection userfields = row.getDynamicObjectCollection("userfields");
            DynamicObjectCollection usergrps = row.getDynamicObjectCollection("usergrps");
            DynamicObjectCollection permroles = row.getDynamicObjectCollection("permroles");
            DynamicObjectCollection permbusiroles = row.getDynamicObjectCollection("permbusiroles");
            Long parentId = Long.parseLong(row.getString("id"));
            String usertype = row.getString("usertype");
            Map<Object, String> basedataIds = mapResult.get(parentId);
            // Type 1, 2 or 3 fills its own list, and type 0 or a blank type fills the user list.
            // Any other value adds nothing.
            if (!"0".equals(usertype) && !StringUtils.isEmpty(usertype)) {
                if("1".equals(usertype)){
                    addBaseDataToCollection(basedataIds, usergrps, usergrpsType);
                } else if ("2".equals(usertype)){
                    addBaseDataToCollection(basedataIds, permroles, permrolesType);
                } else if ("3".equals(usertype)){
                    addBaseDataToCollection(basedataIds, permbusiroles, permbusirolesType);
                }
            } else {// 用户类型为0或未指定时按用户处理
                addBaseDataToCollection(basedataIds, userfields, userfieldsType);
            }
        }

        // Without a label, the remaining steps are skipped, including the encryption snapshot that
        // checkContentChange compares against.
        DynamicObject dataLabel = (DynamicObject) this.getModel().getValue(FDATALABELID);
        if (dataLabel == null) return;

        // 补充数据
        appendPrivacyDataTags(dataLabel.get("id"));
        // 脱敏规则重新赋值
        initDesensitizationRules();
        // 补充‘脱敏方案’‘多语言’数据
        complementDenseMultiData();

        // Snapshot of row id to algorithm taken after loading, so that save can tell which
        // algorithms the user changed.
        updateEncryptCache();

        //补充脱敏授权用户Text
        complementDenseAuthority();

        getModel().setDataChanged(false);

    }

    /**
     * Uses the same type codes as usertype. An empty result makes afterLoadData skip that type.
     */
    private String getEntityNameByKey(String key) {

        if ("0".equals(key)) {
            return "bos_user";
        } else if ("1".equals(key)) {
            return "bos_usergroup";
        } else if ("2".equals(key)) {
            return "perm_role";
        } else if ("3".equals(key)) {
            return "perm_busirole";
        }
        return "";
    }

    /**
     * Adds one row per id to the given list, each with a base-data object that carries only id and
     * name; both fbasedataid and fbasedataid_id are set. A null or empty map adds nothing.
     */
    private void addBaseDataToCollection(Map<Object, String> basedataIds, DynamicObjectCollection collection, DynamicObjectType type) {
        if (basedataIds == null || basedataIds.isEmpty()) return;
        for (Map.Entry<Object, String> entry : basedataIds.entrySet()) {
            Object fbasedataid = entry.getKey();
            String name = entry.getValue();
            DynamicObject dynamicObject = collection.addNew();
            DynamicObject dObj = new DynamicObject(type);
            dObj.set("id", fbasedataid);
            dObj.set("name", name);
            dynamicObject.set("fbasedataid", dObj);
            dynamicObject.set("fbasedataid_id", fbasedataid);
        }
    }


    /**
     * 补充脱敏授权用户Text
     */
    private void complementDenseAuthority() {
        // Rebuilds each authority row's display text from the names of its selected objects, after
        // afterLoadData has filled the lists.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(DESENSITIZE_AUTHORITY);
        if (entryEntity == null) return;
        try (EntityTraceSpan span = EntityTracer.create("userText", "PrivacySchemeConfigPlugin.complementDenseAuthority")) {
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject row = entryEntity.get(i);
                String usertype = row.getString("usertype");
                List<Object> pks = new ArrayList<>();
                StringBuilder userText = new StringBuilder();

                DynamicObjectCollection users = null;
                DynamicObjectCollection userGrps = null;
                DynamicObjectCollection roles = null;
                DynamicObjectCollection busiRoles = null;

                if(StringUtils.isBlank(usertype)) {
                    // A row with no type is given type 0 when its user collection is not null.
                    users = row.getDynamicObjectCollection("userfields");
                    if(users != null){
                        this.getModel().setValue("usertype","0",i);
                    }
                }
                // The type is read again because the setValue above may have just set it.
                usertype = row.getString("usertype");
                if ("0".equals(usertype)) {
                    users = row.getDynamicObjectCollection("userfields");
                } else if ("1".equals(usertype)) {
                    userGrps = row.getDynamicObjectCollection("usergrps");
                } else if ("2".equals(usertype)) {
                    roles = row.getDynamicObjectCollection("permroles");
                } else if ("3".equals(usertype)) {
                    busiRoles = row.getDynamicObjectCollection("permbusiroles");
                }
                // Only the list that matches the type is non-null at this point; the other calls
                // receive null and add nothing.
                processEntityList(users, userText, pks);
                processEntityList(userGrps, userText, pks);
                processEntityList(roles, userText, pks);
                processEntityList(busiRoles, userText, pks);
                if (span.isRealtime()) {
                    span.addLocaleTag("pks", pks);
                    span.addLocaleTag("userText", userText);
                }

                // Same 255-character limit as in addUserData: 252 characters plus three dots.
                if (userText.length() > 255) {
                    String subUserText = userText.substring(0, 252) + "...";
                    this.getModel().setValue("usertext", subUserText, i);
                } else {
                    this.getModel().setValue("usertext", userText, i);
                }
            }
        }
    }

    /**
     * Appends each name followed by ；and collects the fbasedataid_id values. Null entries and
     * entries without base data add no text.
     */
    private void processEntityList(DynamicObjectCollection entityList, StringBuilder userText, List<Object> pks) {
        if (entityList == null) {
            return;
        }
        entityList.forEach(
                entity -> {
                    if (entity == null) return;

                    Object fbasedataid_id = entity.get("fbasedataid_id");
                    if(fbasedataid_id != null){
                        pks.add(fbasedataid_id);
                    }
                    if (entity.get("fbasedataid") != null) {
                        String name = entity.getString("fbasedataid.name");
                        if(name != null) {
                            userText.append(name).append("；");
                        }
                    }
                }
        );
    }

    /**
     * 获取已添加的标签ID列表
     */
    private Set<String> getModelEntryId(String entryKey, String fieldKey) {
        // Values are read as strings so they can be compared with the row ids of the label's field
        // entries in appendPrivacyDataTags.
        DynamicObjectCollection entryRows = this.getModel().getEntryEntity(entryKey);
        Set<String> entryIds = new HashSet<>();
        for (DynamicObject data : entryRows) {
            entryIds.add(data.getString(fieldKey));
        }
        return entryIds;
    }

    /**
     * 加载隐私标签库
     */
    private void loadPrivacyDataTags(Object id) {
        // A blank label id loads nothing. The NO rule id is cached first because
        // addDecryptEntryRowData uses it as the default rule of each new row.
        if (StringUtils.isBlank(id)) return;
        loadNoDesensitizationRules();

        DynamicObject dObj = BusinessDataServiceHelper.loadSingle(id, "privacy_data_tags");
        if (dObj != null) {
            DynamicObjectCollection dObjColl = dObj.getDynamicObjectCollection("ffeildsentry");
            QueryConfigPrivacy appConfig = new QueryConfigPrivacy("fapp_name", "fapp_number", "bos_devportal_bizapp");
            QueryConfigPrivacy cloudConfig = new QueryConfigPrivacy("fcloud_name", "fcloud_number","bos_devportal_bizcloud");
            QueryConfigPrivacy entityConfig = new QueryConfigPrivacy("fentity_name", "fentity_number","bos_entityinfo");
            // The columns passed here are those of the label's field entry, not those of the
            // scheme entries.
            PrivacyPluginUtil.bindData(dObjColl,appConfig,cloudConfig,entityConfig);
            if (dObjColl != null) {
                // Each label field may produce an encryption row, a desensitization row, both, or
                // neither, depending on the filters in the two add methods.
                for (DynamicObject row : dObjColl) {
                    addEncryptEntryRowData(row);
                    addDecryptEntryRowData(row);
                }
            }
        }
    }

    /**
     * 追加隐私标签库
     */
    private void appendPrivacyDataTags(Object id) {

        // Adds only the label fields not yet present in each entry, so rows saved with the scheme
        // keep their values.
        if (StringUtils.isBlank(id)) return;

        // Existing rows are matched by their stored label entry id. A field missing from only one
        // entry is added to that entry alone.
        Set<String> encryptEntryIds = getModelEntryId(ENCRYPT_ENTRY, ENCRYPT_LABEL_ID);
        Set<String> decryptEntryIds = getModelEntryId(DECRYPT_ENTRY, DENSE_LABEL_ID);
        DynamicObject dObj = BusinessDataServiceHelper.loadSingle(id, "privacy_data_tags");
        if (dObj != null) {
            DynamicObjectCollection dObjColl = dObj.getDynamicObjectCollection("ffeildsentry");
            if (dObjColl != null) {
                for (DynamicObject row : dObjColl) {
                    String entryId = row.getString("id");
                    if (!encryptEntryIds.contains(entryId)) {
                        addEncryptEntryRowData(row);
                    }
                    if (!decryptEntryIds.contains(entryId)) {
                        addDecryptEntryRowData(row);
                    }
                }
            }
        }
    }

    /**
     * 添加隐私标签库->加密策略
     */
    private void addEncryptEntryRowData(DynamicObject row) {

        // 只有默认分组的方案才加载加密行
        long groupId = getGroupId();//当前方案bos_group组id号
        // Schemes in a non-default group get no encryption rows.
        if(groupId != 0) return;


        // 字段类型为1111的不加入加密方案
        IDataModel model = this.getModel();
        // Rows typed 1111 are kept out of encryption; they can still get a desensitization row.
        if(row.getString("ffield_type").equals("1111")) return;

        // 根据标签找不到对应的字段，则不赋值
        String fieldName = row.getString("ffield_name");
        // A field with no physical field name or no table name is left out. The save checks group
        // encryption rows by table and field.
        if(StringUtils.isEmpty(fieldName)) return;
        String tableName = row.getString("ftable_name");
        if(StringUtils.isEmpty(tableName)) return;

        String entityNumber = row.getString("fentity_number");
        String fieldKey = row.getString("ffield_ident");
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
        IDataEntityProperty field = mainType.findProperty(fieldKey);
        // 已设置加密的字段不在此列表中显示
        if (field instanceof DynamicSimpleProperty && ((DynamicSimpleProperty) field).isEncrypt()) return;

        ILocaleString entityName = row.getLocaleString("fentity_name");
        ILocaleString fieldDesc = row.getLocaleString("ffield_desc");
        Map<String, String> strMap = getFieldStrategyMap(entityNumber);
        String strategy = strMap.get(fieldKey);
        // A strategy containing noenc keeps the field out of encryption; the skip is only written
        // to the log.
        if (StringUtils.isNotBlank(strategy) && strategy.contains("noenc")) {
            log.info(String.format(ResManager.loadKDString("实体%1$s(%2$s)的字段%3$s(%4$s)已配置不允许加密，故不展示在加密规则中",
                    "PrivacySchemeConfigPlugin_17", BOS_PRIVACY_PLUGIN), entityNumber, entityName, fieldKey, fieldDesc));
            return;
        }

        // The whole row is created and written between beginInit and endInit.
        model.beginInit();
        // 给加密方案新增一行
        Integer rowIndex = this.getModel().createNewEntryRow(ENCRYPT_ENTRY);
        model.setValue(ENCRYPT_LABEL_ID, row.get("id"), rowIndex);
        model.setValue(FENCRYPT_FIELD_IDENT, fieldKey, rowIndex);
        model.setValue("fencrypt_field_name", fieldName, rowIndex);
        model.setValue("fencrypt_field_type", row.getString("ffield_type"), rowIndex);
        model.setValue(FENCRYPT_FIELD_DESC, fieldDesc, rowIndex);
        model.setValue("fencrypt_table_name", tableName, rowIndex);

        // 同步加密算法
        String algorithm = queryExistEncryptAlgorithm(row);
        // An algorithm already saved for the same table and field in any scheme is reused, so one
        // physical column keeps one algorithm. Otherwise the column keeps its default value.
        if (StringUtils.isNotBlank(algorithm)) {
            model.setValue(FENCRYPT_ALGORITHM, queryExistEncryptAlgorithm(row), rowIndex);
        }
        // Status '1' marks the row as not publishing. checkStatus reports a scheme as publishing
        // when any of its rows holds a different status.
        model.setValue("fencrypt_status", Character.valueOf('1'), rowIndex);
        model.setValue("fencrypt_entity_number", entityNumber, rowIndex);
        model.setValue("fencrypt_entity_name", entityName, rowIndex);
        model.setValue("fencrypt_app_number", row.getString("fapp_number"), rowIndex);
        model.setValue("fencrypt_app_name", row.getLocaleString("fapp_name"), rowIndex);
        model.setValue("fencrypt_cloud_number", row.getString("fcloud_number"), rowIndex);
        model.setValue("fencrypt_cloud_name", row.getLocaleString("fcloud_name"), rowIndex);
        model.setValue("approute", row.getString("approute"), rowIndex);

        model.endInit();
    }

    /**
     * Returns a map of field key to strategy text for the entity. When the entity's map is already
     * in the page cache under CACHE_STRATEGY plus the entity number, it is parsed from there
     * instead of calling PrivacyLabelFieldUtils.
     */
    private Map<String, String> getFieldStrategyMap(String entityNumber) {
        String cached = this.getPageCache().get(CACHE_STRATEGY + entityNumber);
        if (StringUtils.isNotBlank(cached)) {
            return (Map<String, String>) SerializationUtils.fromJsonString(cached, Map.class);
        } else {
            Map<String, String> strMap = PrivacyLabelFieldUtils.getFieldStrategyMap(entityNumber);
            this.getPageCache().put(CACHE_STRATEGY + entityNumber, SerializationUtils.toJsonString(strMap));
            return strMap;
        }
    }

    /**
     * 查询已存在的加密算法
     *
     * @param row 字段标签
     * @return 加密算法
     */
    private String queryExistEncryptAlgorithm(DynamicObject row) {
        // Returns the algorithm of the first matching encryption row in any scheme, or null when
        // there is none.
        String sql = "select fencrypt_algorithm from t_privacy_scheme_encrypt where fencrypt_table_name = ? and fencrypt_field_name = ?";
        SqlParameter[] params = new SqlParameter[2];
        params[0] = new SqlParameter(":fencrypt_table_name", java.sql.Types.VARCHAR, row.getString("ftable_name"));
        params[1] = new SqlParameter(":fencrypt_field_name", java.sql.Types.VARCHAR, row.getString("ffield_name"));

        try {
            return idb.query(new DBRoute("sys"), sql, params, new ResultSetHandler<String>() {
                @Override
                public String handle(ResultSet rs) throws SQLException {
                    String encryptAlgorithm = null;
                    if (rs.next()) {
                        encryptAlgorithm = rs.getString(1);
                    }
                    return encryptAlgorithm;
                }
            });
        } catch (Exception e) {
            // Any failure, including an SQLException thrown by the handler, is rethrown as a
            // KDException carrying the message and the SQL text.
            String msg = String.format("error:%s;  sql:%s", e.getMessage(), sql);
            throw new KDException(e, BosErrorCode.sQL, new Object[]{msg});
        }
    }


    /**
     * 添加隐私标签库->脱敏策略
     */
    private void addDecryptEntryRowData(DynamicObject row) {
        // Unlike the encryption row, no group check applies here. Large text fields, and fields
        // whose strategy contains nodes, are skipped.
        IDataModel model = this.getModel();
        String entityNumber = row.getString("fentity_number");
        ILocaleString entityName = row.getLocaleString("fentity_name");
        String fieldKey = row.getString("ffield_ident");
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
        IDataEntityProperty field = mainType.findProperty(fieldKey);
        if(field instanceof LargeTextProp) return;

        ILocaleString fieldDesc = row.getLocaleString("ffield_desc");
        Map<String, String> strMap = getFieldStrategyMap(entityNumber);
        String strategy = strMap.get(fieldKey);
        if (StringUtils.isNotBlank(strategy) && strategy.contains("nodes")) {
            log.info(String.format(ResManager.loadKDString("实体%1$s(%2$s)的字段%3$s(%4$s)已配置不允许脱敏，故不在脱敏规则中展示。",
                    "PrivacySchemeConfigPlugin_18", BOS_PRIVACY_PLUGIN), entityNumber, entityName, fieldKey, fieldDesc));
            return;
        }

        Integer rowIndex_dense = this.getModel().createNewEntryRow("t_privacy_scheme_desen");
        model.setValue(DENSE_LABEL_ID, row.get("id"), rowIndex_dense);
        model.setValue("fdense_field_ident", fieldKey, rowIndex_dense);
        model.setValue("fdense_field_name", row.getString("ffield_name"), rowIndex_dense);
        model.setValue("fdense_field_type", row.getString("ffield_type"), rowIndex_dense);
        // The default rule is the NO rule id cached by loadNoDesensitizationRules. When that id is
        // absent, the rule stays empty.
        String desen = this.getView().getPageCache().get(NO);
        //设置字段脱敏规则
        if (StringUtils.isNotBlank(desen)) {
            model.setValue(FDESEN_RULE_BASEDATA, desen, rowIndex_dense);
        }
        model.setValue(FDENSE_ENTITY_NUMBER, entityNumber, rowIndex_dense);
        model.setValue("fdense_app_number", row.getString("fapp_number"), rowIndex_dense);
        model.setValue("fdense_cloud_number", row.getString("fcloud_number"), rowIndex_dense);
        model.setValue("fdense_field_desc", fieldDesc, rowIndex_dense);
        model.setValue("fdense_table_name", row.getString("ftable_name"), rowIndex_dense);
        model.setValue("fdense_entity_name", entityName, rowIndex_dense);
        model.setValue(FDENSE_APP_NAME, row.getLocaleString("fapp_name"), rowIndex_dense);
        model.setValue("fdense_cloud_name", row.getLocaleString("fcloud_name"), rowIndex_dense);

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        // The save checks run only for savesplittask on a bill page. A check that returns true has
        // already told the user, and the operation is cancelled.
        if ("savesplittask".equals(operate.getOperateKey()) && this.getView().getFormShowParameter() instanceof BillShowParameter) {
            super.beforeDoOperation(args);
            // A save run again by confirmCallBack, after the user accepted the cross-scheme
            // warning, carries this marker and skips every check below.
            boolean isConfirm = "SecondaryConfirmation".equals(operate.getParameter().get("sourceName"));
            if (isConfirm) {
                return;
            }

            // Checks run in a fixed order: algorithm-change confirm, publishing status, label
            // reuse, consistency inside the scheme, authority rows, consistency with other
            // schemes, and enabled schemes. The first one that fails stops the chain.
            if (checkContentChange(operate)) {
                args.setCancel(true);
                return;
            }

            if (checkStatus()) {
                this.getView().showTipNotification(ResManager.loadKDString("方案正在发布中，不允许编辑。",
                        "PrivacySchemeConfigPlugin_1", BOS_PRIVACY_PLUGIN));
                args.setCancel(true);
                return;
            }

            if (checkLabelRepeatReference()) {
                args.setCancel(true);
                return;
            }

            if (checkDifferentEncryption()) {
                args.setCancel(true);
                return;
            }

            if (checkDesensitizeAuthority()){
                args.setCancel(true);
                return;
            }

            if (checkDifferentEncryptionWithDataBase()) {
                args.setCancel(true);
                return;
            }
            if (checkEncryptionScheme()) {
                args.setCancel(true);
                return;
            }
            // Refreshes the algorithm snapshot once all checks pass, so the next save compares
            // against these values.
            updateEncryptCache();

        } else if ("delete".equals(operate.getOperateKey())) {

            // Delete is refused when a scheme record matching these filters has an encryption row
            // whose algorithm is not NO.
            Object pkValue = this.getModel().getDataEntity().getPkValue();
            QFilter filter = new QFilter("id", "=", pkValue);
            QFilter encryptFilter = new QFilter("t_privacy_scheme_encrypt.fencrypt_algorithm", "!=", "NO");
            QFilter[] filters = new QFilter[]{filter, encryptFilter};
            DynamicObject config = businessDataServiceHelper.loadSingle(SCHEME_ENTRY, "id", filters);
            if (config != null) {
                this.getView().showErrorNotification(ResManager.loadKDString("隐私方案中已有数据被加密，不允许删除。",
                        "PrivacySchemeConfigPlugin_2", BOS_PRIVACY_PLUGIN));
                args.setCancel(true);
            }

        } else if ("batchfillentry_desen".equals(operate.getOperateKey())) {
            // For the desensitization fill, the data entity is only fetched here; afterDoOperation
            // later calls endInit and redraws the rule cells.
            this.getModel().getDataEntity(true);

        } else if ("batchfillentry_encrypt".equals(operate.getOperateKey())) {
            // This beginInit is closed by the endInit in afterDoOperation, so all algorithm writes
            // of the fill happen inside one init block.
            this.getModel().getDataEntity(true);
            this.getModel().beginInit();

        } else if ("batchfillentry_desenauthority".equals(operate.getOperateKey())) {
            // When the focus is on usertext, the platform fill is cancelled and
            // copyValuesToSameTypeRows does the copy instead, so the selected objects travel with
            // the text.
            EntryGrid authorityGrid = (EntryGrid) this.getControl(DESENSITIZE_AUTHORITY);
            int focusRow = authorityGrid.getEntryState().getFocusRow();
            String focusField = authorityGrid.getEntryState().getFocusField();
            if ("usertext".equals(focusField) && focusRow != -1) {
                args.setCancel(true);
                DynamicObjectCollection entity = this.getModel().getEntryEntity(DESENSITIZE_AUTHORITY);
                DynamicObject dynamicObject = entity.get(focusRow);
                String usertext = dynamicObject.getString("usertext");
                String usertype = dynamicObject.getString("usertype");
                int desenauthorityCount = this.getModel().getEntryRowCount(DESENSITIZE_AUTHORITY);
                copyValuesToSameTypeRows(usertype, dynamicObject, usertext, focusRow, desenauthorityCount);
            }
        }
    }

    /**
     * Maps a user type to its multi-base-data field. An unknown type gives an empty name, and
     * copying stops.
     */
    private String getMultiBaseName(String usertype) {
        if ("0".equals(usertype)) {
            return "userfields";
        } else if ("1".equals(usertype)) {
            return "usergrps";
        } else if ("2".equals(usertype)) {
            return "permroles";
        } else if ("3".equals(usertype)) {
            return "permbusiroles";
        }
        return "";
    }

    /**
     * Copies the text and the selections only to rows below the focus row and only to rows of the
     * same type. With focus on row 1 of type 1, rows 3 and 5 of type 1 are updated, but row 4 of
     * type 0 and row 0 are not.
     */
    private void copyValuesToSameTypeRows(String usertype, DynamicObject dynamicObject, String usertext, int focusRow, int desenauthorityCount) {
        String multiBaseName = getMultiBaseName(usertype);
        if(multiBaseName.isEmpty()) return;

        DynamicObjectCollection collection = dynamicObject.getDynamicObjectCollection(multiBaseName);
        for (int i = focusRow + 1; i < desenauthorityCount; i++) {
            DynamicObject desenauthority = this.getModel().getEntryRowEntity(DESENSITIZE_AUTHORITY, i);
            if (usertype.equals(desenauthority.getString("usertype"))) {
                this.getModel().setValue("usertext", usertext, i);
                this.getModel().setValue(multiBaseName, collection, i);
            }
        }
    }

    /**
     * 多语言环境，隐藏或显示多语言列
     */
    private void initDenseLocaleCombo() {

        // 不是多语言环境下，不在脱敏策略区显示多语言列
        if (!isMultiEnv()) {
            return;
        }

        // Items are default followed by each enabled language, with language numbers as values.
        // The selector starts on default.
        ComboEdit denselocale = this.getView().getControl(DENSE_LOCALE);
        List<EnabledLang> enableLangs = ServiceFactory.getService(IInteService.class).getMultiLangEnabledLang();
        List<ComboItem> comboItems = new ArrayList<>(6);
        ComboItem defaultItem = new ComboItem();
        defaultItem.setValue(DEFAULT); // 默认环境
        defaultItem.setCaption(new LocaleString(ResManager.loadKDString("默认",
                "PrivacySchemeConfigPlugin_3", BOS_PRIVACY_PLUGIN)));
        comboItems.add(defaultItem);

        for (EnabledLang lang : enableLangs) {
            ComboItem item = new ComboItem();
            item.setValue(lang.getNumber());
            item.setCaption(new LocaleString(lang.getName()));
            comboItems.add(item);
        }

        denselocale.setComboItems(comboItems);
        denselocale.selectedStore(comboItems.get(0));
        this.getModel().setValue(DENSE_LOCALE, comboItems.get(0).getValue());

        // 给多语言环境列设置下拉项
        EntryGrid decryptEntry = this.getView().getControl(DECRYPT_ENTRY);
        // The same items feed the row language column, so rows and selector use identical values.
        for (Control ctl : decryptEntry.getControls()) {
            if (DENSEFIELDLOCALE.equals(ctl.getKey())) {
                ((ComboEdit) ctl).setComboItems(comboItems);
                break;
            }
        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // On Yes to the cross-scheme warning, save runs again with sourceName
        // SecondaryConfirmation, which beforeDoOperation treats as already confirmed.
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (callBackId.equals("SecondaryConfirmation") && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("sourceName", "SecondaryConfirmation");
            option.setVariableValue("sourceEvent", "Operation");
            this.getView().invokeOperation("savesplittask", option);
        } else if (callBackId.equals("privacy_task")) {
            // Shows the switch reminder after the task message, under the same condition as in
            // afterDoOperation.
            DynamicObjectCollection authority = getModel().getEntryEntity(DESENSITIZE_AUTHORITY);
            if (!isCheckDesenPerm() && authority.size() > 0) {
                String message = ResManager.loadKDString("为保证脱敏权限配置生效，请前往“隐私中心-全局控制”菜单开启“脱敏权限策略”开关。",
                        "PrivacySchemeConfigPlugin_20", BOS_PRIVACY_PLUGIN);
                this.getView().showConfirm(message, MessageBoxOptions.OK);
            }
        }
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {

        // Runs on each bind of either grid. Removing a RowDataEntity from the list hides that row
        // without changing the model.
        boolean showEncryptData = (boolean) this.getModel().getValue(SHOW_ENCRYPT_DATA);
        boolean showDecryptData = (boolean) this.getModel().getValue(SHOW_DECRYPT_DATA);

        EntryGrid entryGrid = (EntryGrid) e.getSource();
        List<RowDataEntity> rowDatas = e.getRows();
        // When its filter is on, the encryption grid drops rows whose algorithm is NO or FOLLOW.
        if (showEncryptData && ENCRYPT_ENTRY.equals(entryGrid.getEntryKey())) {
           filterEntryData( "fencrypt_algorithm", rowDatas);
        } else if (DECRYPT_ENTRY.equals(entryGrid.getEntryKey())) {
            if (showDecryptData) {
                filterEntryData( "fdesen_rule_basedata_id",  rowDatas);
            }
            // Language filtering always applies to the desensitization grid, whether or not its
            // filter is on.
            filterEntryDataByLocale(rowDatas);

            // 根据脱敏规则设置脱敏策略的可编辑状态
            for (int i = 0; i < rowDatas.size(); i++) {
                // Sets each visible row's strategy cell to editable or read-only according to its
                // rule. A value is written only when the strategy is empty, between the row's own
                // beginInit and endInit.
                RowDataEntity rowDataEntity = rowDatas.get(i);
                if (rowDataEntity != null) {
                    DynamicObject row = rowDataEntity.getDataEntity();
                    int rowIndex = rowDataEntity.getRowIndex();

                    DynamicObject dObj = row.getDynamicObject(FDESEN_RULE_BASEDATA);
                    if (dObj != null) {
                        row.beginInit();
                        handleDesenStrategy(dObj.getString("number"), rowIndex, StringUtils.isEmpty(row.getString(DESEN_STRATEGY)));
                        row.endInit();
                    }

                }
            }
        }
        e.setReloadRows(true);
    }

    /**
     * In the default environment only rows without a language stay; otherwise only rows whose
     * language equals the selector stay. With selector L1, rows in L1 stay and rows with a blank
     * language or L2 are removed.
     */
    private void filterEntryDataByLocale(List<RowDataEntity> datas) {
        String denseLocale = this.getModel().getDataEntity().getString(DENSE_LOCALE);
        boolean isDefault = false;
        if (DEFAULT.equalsIgnoreCase(denseLocale) || StringUtils.isEmpty(denseLocale)) {
            isDefault = true;
        }
        Iterator<RowDataEntity> iterator = datas.iterator();
        while (iterator.hasNext()) {
            String locale = iterator.next().getDataEntity().getString(DENSEFIELDLOCALE);
            if (isDefault) {
                if (!StringUtils.isEmpty(locale)) {
                    iterator.remove();
                }
            } else {
                if (!denseLocale.equals(locale)) {
                    iterator.remove();
                }
            }

        }
    }

    /**
     * Rule values are ids, so the id of the NO rule is first mapped to its number; encryption
     * algorithms already hold NO directly. Rows that resolve to NO or FOLLOW are removed, and all
     * others are kept unchanged.
     */
    private void filterEntryData(String filterField, List<RowDataEntity> datas) {
        Map<String, String> strategyMap = new HashMap<>(1);
        Map<Object, DynamicObject> data = businessDataServiceHelper.loadFromCache("privacy_desen_rules", "id,number",
                new QFilter[]{new QFilter("number", "=", "NO")});
        for (DynamicObject value : data.values()) {
            String number = value.getString("number");
            strategyMap.put(value.getString("id"), number);
        }

        Iterator<RowDataEntity> iterator = datas.iterator();
        while (iterator.hasNext()) {
            String encrypt = iterator.next().getDataEntity().getString(filterField);
            encrypt = strategyMap.getOrDefault(encrypt, encrypt);
            if ("NO".equals(encrypt) || "FOLLOW".equals(encrypt)) {
                iterator.remove();
            }
        }
    }

    /**
     * 是否是多语言环境
     *
     * @return true 多语言环境，false - 非多语言环境
     */
    private boolean isMultiEnv() {

        // Decided once per page and cached as true/false text under isHasMuliProp; later calls
        // only read the flag.
        boolean isHasMuliProp = false;
        String isHasMuliPropStr = this.getPageCache().get("isHasMuliProp");
        if (StringUtils.isEmpty(isHasMuliPropStr)) {
            ComboEdit denselocale = this.getView().getControl(DENSE_LOCALE);
            List<EnabledLang> enableLangs = ServiceFactory.getService(IInteService.class).getMultiLangEnabledLang();
            // No enabled language, or only one language that is the default, counts as
            // single-language. The selector and the row language column are then hidden, and the
            // selector is forced to default.
            if (enableLangs == null || enableLangs.isEmpty() || (enableLangs.size() == 1 && enableLangs.get(0).isDefault == true)) {
                denselocale.setVisible(null, false);
                this.getModel().setValue(DENSE_LOCALE, DEFAULT);
                // 调整多语言环境列的显示状态
                EntryGrid decryptEntry = this.getView().getControl(DECRYPT_ENTRY);
                for (Control ctl : decryptEntry.getControls()) {
                    if (DENSEFIELDLOCALE.equals(ctl.getKey())) {
                        ((FieldEdit) ctl).setVisible(null, false);
                        break;
                    }
                }
            } else {
                isHasMuliProp = true;
            }
            // 页面缓存
            this.getPageCache().put("isHasMuliProp", String.valueOf(isHasMuliProp));
        } else {
            isHasMuliProp = "true".equalsIgnoreCase(isHasMuliPropStr);
        }
        return isHasMuliProp;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // 关闭时忽略不存在的字段
        e.setSkipNoField(true);
    }

    /**
     * 待保存的预发布方案，相同物理表字段，加密算法要一致.
     */
    private boolean checkDifferentEncryption() {
        // Within the scheme being saved, rows that share a physical table and field must share one
        // algorithm.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENCRYPT_ENTRY);

        Map<String, List<DynamicObject>> encrypt = new HashMap<>(10);

        for (DynamicObject dynamicObject : entryEntity) {
            // The key is table_field in lower case, so T_A/F1 and t_a/f1 both become t_a_f1.
            String key = String.format("%s_%s", dynamicObject.getString("fencrypt_table_name").toLowerCase(), dynamicObject.getString("fencrypt_field_name").toLowerCase());
            List<DynamicObject> encryptObjects = encrypt.get(key);
            if (encryptObjects == null) {
                encryptObjects = new ArrayList<>();
                encrypt.put(key, encryptObjects);
            }
            encryptObjects.add(dynamicObject);
        }

        // 保存同一个物理字段加密方案不一致的加密字段
        StringBuilder errorMsg = new StringBuilder();
        for (List<DynamicObject> value : encrypt.values()) {
            if (value.size() <= 1) {
                continue;
            }
            // The first non-blank algorithm in a group is the reference. Each later row that
            // differs is listed as [ident/desc]、, and the last 、 is removed.
            String encryptType = null;
            for (DynamicObject dynamicObject : value) {
                String currentType = dynamicObject.getString("fencrypt_algorithm");
                if (StringUtils.isBlank(encryptType)) {
                    encryptType = currentType;
                } else if (!currentType.equals(encryptType)) {
                    errorMsg.append(String.format("[%s/%s]、", dynamicObject.get("fencrypt_field_ident"), dynamicObject.get("fencrypt_field_desc")));
                }
            }
        }
        if (StringUtils.isNotBlank(errorMsg.toString())) {
            errorMsg = errorMsg.deleteCharAt(errorMsg.length() - 1);
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s采用了相同的物理表存储，加密方案不一致，请调整为一致后保存。",
                    "PrivacySchemeConfigPlugin_4", BOS_PRIVACY_PLUGIN), errorMsg.toString()));

            return true;
        }

        return false;
    }

    /**
     * 当加密算法发生变更时.
     */
    private boolean checkContentChange(FormOperate operate) {
        // Returns true when an existing row's algorithm differs from the snapshot, after showing
        // an OK/Cancel confirm bound to the operation. A save whose sourceName is
        // MessageCallBackType skips this check.
        boolean isConfirm = "MessageCallBackType".equals(operate.getParameter().get("sourceName"));
        if (isConfirm) {
            return false;
        }
        // With no snapshot, for example when the scheme had no saved encryption rows, no change
        // can be detected.
        String cache = this.getPageCache().get(ENCRYPT_ENTRY);
        if (StringUtils.isBlank(cache)) {
            return false;
        }

        Map<String, String> encryptAlgorithmMap = SerializationUtils.fromJsonString(cache, Map.class);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENCRYPT_ENTRY);

        for (DynamicObject dynamicObject : entryEntity) {
            // Rows with no snapshot entry, such as new rows, never trigger the confirm.
            String encryptAlgorithm = encryptAlgorithmMap.get(dynamicObject.getString("id"));
            if (StringUtils.isNotBlank(encryptAlgorithm)
                    && !StringUtils.equals(encryptAlgorithm, dynamicObject.getString(FENCRYPT_ALGORITHM))) {

                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("contentChange", operate);
                String confirmTip = ResManager.loadKDString("加密算法变更，会触发业务数据进行数据迁移，确认修改吗？",
                        "PrivacySchemeConfigPlugin_5", BOS_PRIVACY_PLUGIN);
                this.getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel, ConfirmTypes.Save, confirmCallBacks);
                return true;
            }
        }
        return false;
    }

    /**
     * 检查当前方案是否正在发布
     */
    private boolean checkStatus() {
        // A scheme counts as publishing when any of its encryption rows has a status other than
        // '1'.
        String sql = "select fid from t_privacy_scheme_encrypt where  fid = ? and fencrypt_status != ?";
        SqlParameter[] params = new SqlParameter[2];
        params[0] = new SqlParameter(":fid", java.sql.Types.BIGINT, this.getModel().getDataEntity().getPkValue());
        params[1] = new SqlParameter(":fencrypt_status", java.sql.Types.VARCHAR, Character.valueOf('1'));
        return idb.query(new DBRoute("sys"), sql, params, new ResultSetHandler<Boolean>() {
            @Override
            public Boolean handle(ResultSet rs) throws SQLException {
                if (rs.next()) {
                    return Boolean.TRUE;
                } else {
                    return Boolean.FALSE;
                }
            }
        });
    }

    /**
     * 标签重复引用检查
     */
    private boolean checkLabelRepeatReference() {
        // Another record of the same form with the same label in the same group blocks the save;
        // the same label may still be used in other groups.
        BillShowParameter formShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
        Object pkId = this.getModel().getDataEntity().getPkValue();
        String formId = formShowParameter.getFormId();
        DynamicObject dataLabel = (DynamicObject) this.getModel().getValue(FDATALABELID);
        if (dataLabel == null) return false;
        long groupId = getGroupId();
        QFilter[] filters = new QFilter[]{new QFilter(FDATALABELID, "=", dataLabel.get("id"))
                .and(new QFilter("id", "!=", pkId).and(new QFilter("group.id", "=", groupId)))};
        boolean exists = queryServiceHelper.exists(formId, filters);
        if (exists) {
            this.getView().showErrorNotification(ResManager.loadKDString("该标签已被引用，不能重复配置。",
                    "PrivacySchemeConfigPlugin_6", BOS_PRIVACY_PLUGIN));
        }
        return exists;
    }

    /**
     * 校验加密方案中同一物理表上的加密算法一致性.
     */
    private boolean checkDifferentEncryptionWithDataBase() {
        // 待保存的加密字段
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENCRYPT_ENTRY);

        // <应用路由$物理表,<物理字段,实体行数据>>
        Map<String, Map<String, DynamicObject>> encrypt = new HashMap<>(16);
        // Groups rows by approute$table and then by field name; rows missing any of the three
        // values are not checked. A later row with the same table and field replaces the earlier
        // one in its group.
        for (DynamicObject dynamicObject : entryEntity) {
            // 跳过缺少应用路由、表名或字段名的行
            String appRoute = dynamicObject.getString("approute");
            String tableName = dynamicObject.getString("fencrypt_table_name");
            String fieldName = dynamicObject.getString("fencrypt_field_name");
            if(StringUtils.isBlank(appRoute) || StringUtils.isBlank(tableName) || StringUtils.isBlank(fieldName)) continue;

            String key = String.format("%s$%s", appRoute, tableName);
            Map<String, DynamicObject> encryptObjects = encrypt.get(key);
            if (encryptObjects == null) {
                encryptObjects = new HashMap<>(16);
                encrypt.put(key, encryptObjects);
            }
            encryptObjects.put(fieldName, dynamicObject);
        }

        // 查询数据库中已经存在的加密字段，相同物理表，加密字段名字相同的进行加密算法一致性校验
        StringBuilder errorMsg = new StringBuilder();
        for (Map.Entry<String, Map<String, DynamicObject>> entryData : encrypt.entrySet()) {
            // 应用路由与物理表为key
            String key = entryData.getKey();
            // The second part of the key is the table name used in the query.
            String[] tableData = key.split("\\$");

            // 物理字段为key,加密行数据为value
            Map<String, DynamicObject> entryDataValue = entryData.getValue();

            // Loads the other schemes that encrypt the same table with any of this group's fields;
            // the current scheme is excluded.
            QFilter idFilter = new QFilter("id", "!=", this.getModel().getDataEntity().getPkValue());
            QFilter filter = new QFilter("t_privacy_scheme_encrypt.fencrypt_table_name", "=", tableData[1])
                    .and(new QFilter("t_privacy_scheme_encrypt.fencrypt_field_name", "in", entryDataValue.keySet().toArray()));
            QFilter[] filters = new QFilter[]{idFilter,filter};
            DynamicObject[] dataCollection = businessDataServiceHelper.load(getModel().getDataEntityType().getName(),
                    "fid,fscheme_code,fscheme_name,t_privacy_scheme_encrypt.fencrypt_field_name,t_privacy_scheme_encrypt.fencrypt_field_ident,t_privacy_scheme_encrypt.fencrypt_field_desc,t_privacy_scheme_encrypt.fencrypt_algorithm",
                    filters);

            // <物理字段,其他方案中的加密行信息>
            Map<String, List<Map<String, String>>> encryptDataWithDataBase = new HashMap<>(16);
            for (DynamicObject value : dataCollection) {
                DynamicObjectCollection data = (DynamicObjectCollection) value.get("t_privacy_scheme_encrypt");
                for (DynamicObject entryRow : data) {
                    String fieldName = entryRow.getString("fencrypt_field_name");
                    if (!entryDataValue.containsKey(fieldName)) {
                        continue;
                    }
                    // For each field name, collects one map of scheme code, name, field ident,
                    // description and algorithm per matching row in another scheme.
                    List<Map<String, String>> otherSchemeRows = encryptDataWithDataBase.getOrDefault(fieldName, new ArrayList<>());
                    if(CollectionUtils.isEmpty(otherSchemeRows)){
                        encryptDataWithDataBase.put(fieldName,otherSchemeRows);
                    }
                    Map<String, String> rowData = new HashMap<>(10);
                    rowData.put("id", value.getString("id"));
                    rowData.put("fscheme_code", value.getString("fscheme_code"));
                    rowData.put("fscheme_name", value.getString("fscheme_name"));
                    rowData.put("fencrypt_field_ident",entryRow.getString("fencrypt_field_ident"));
                    rowData.put("fencrypt_field_desc",entryRow.getString("fencrypt_field_desc"));
                    rowData.put("fencrypt_algorithm", entryRow.getString("fencrypt_algorithm"));
                    otherSchemeRows.add(rowData);
                }
            }

            //待保存的加密字段校验加密算法一致性
            for (Map.Entry<String, DynamicObject> entryRow : entryDataValue.entrySet()) {
                StringBuilder errorRowMsg = new StringBuilder();
                List<Map<String, String>> maps = encryptDataWithDataBase.get(entryRow.getKey());
                if(CollectionUtils.isEmpty(maps)) continue;
                for (Map<String, String> map : maps) {
                    // Each other-scheme row whose algorithm differs from the row being saved adds
                    // one [code/name] of [ident/desc] part to the message.
                    if (!map.get("fencrypt_algorithm").equals(entryRow.getValue().get("fencrypt_algorithm"))) {
                        errorRowMsg.append(String.format(ResManager.loadKDString("[%1$s/%2$s]的[%3$s/%4$s]%5$s", "PrivacySchemeConfigPlugin_7", BOS_PRIVACY_PLUGIN), map.get("fscheme_code"), map.get("fscheme_name"),map.get("fencrypt_field_ident"),map.get("fencrypt_field_desc"), "、"));
                    }
                }
                if (StringUtils.isNotBlank(errorRowMsg.toString())) {
                    errorMsg.append(String.format(ResManager.loadKDString(ResManager.loadKDString("[%1$s]与%2$s%3$s", "PrivacySchemeConfigPlugin_22", BOS_PRIVACY_PLUGIN), "PrivacySchemeConfigPlugin_8", BOS_PRIVACY_PLUGIN), entryRow.getValue().get("fencrypt_field_ident"), errorRowMsg.deleteCharAt(errorRowMsg.length() - 1).toString(), ","));
                }
            }
        }

        if (StringUtils.isNotBlank(errorMsg.toString())) {
            errorMsg = errorMsg.deleteCharAt(errorMsg.length() - 1);
            // Differences do not block the save outright: the confirm callback lets the user
            // accept that this scheme's algorithm overrides the others.
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("SecondaryConfirmation", this);
            this.getView().showConfirm(String.format(ResManager.loadKDString("%s采用了相同的物理表存储，但加密方案不一致，当前方加密算法将覆盖其他方案中的加密算法，确认继续吗？",
                    "PrivacySchemeConfigPlugin_9", BOS_PRIVACY_PLUGIN), errorMsg.toString()), MessageBoxOptions.OKCancel, confirmCallBacks);
            return true;
        }
        return false;
    }

    /**
     * 校验脱敏规则是否合规.
     */
    private boolean checkDesensitizeAuthority() {
        // Rows are checked in order, and a row that fails one rule is not checked against the
        // later ones. Only the first category with failures is reported, with 1-based row numbers
        // such as [2][5].
        DynamicObjectCollection authority = this.getModel().getEntryEntity(DESENSITIZE_AUTHORITY);

        // 行错误信息标识
        StringBuilder userTypeInputMessage = new StringBuilder();
        StringBuilder userInputMessage = new StringBuilder();
        StringBuilder fieldInputMessage = new StringBuilder();
        StringBuilder otherInputMessage = new StringBuilder();

        // <实体$字段,<授权对象,行号>>，用于判断相同实体字段下授权对象是否重复
        Map<String,Map<Object,Set<Integer>>> userIdMap = new HashMap<>(16);
        Map<String,Map<Object,Set<Integer>>> userGrpIdMap = new HashMap<>(16);
        Map<String,Map<Object,Set<Integer>>> roleIdMap = new HashMap<>(16);
        Map<String,Map<Object,Set<Integer>>> busiroleIdMap = new HashMap<>(16);

        for (int i = 0; i < authority.size(); i++) {
            DynamicObject row = authority.get(i);

            String userType = row.getString("usertype");
            // 校验用户对象为空
            if(StringUtils.isBlank(userType)) {
                userTypeInputMessage.append('[').append(i + 1).append(']');
                continue;
            }
            // 校验授权用户不为空
            String userText = row.getString("usertext");
            if (StringUtils.isBlank(userText)) {
                userInputMessage.append('[').append(i + 1).append(']');
                continue;
            }

            // 校验脱敏字段不为空
            if (StringUtils.isBlank(row.getString("authorityfieldident"))) {
                fieldInputMessage.append('[').append(i + 1).append(']');
                continue;
            }

            // 校验该行下所有权限策略为默认值,即全选为脱敏，此时该行在当前方案中无法保存
            String formPolicy = row.getString("formpolicy");
            String exportPolicy = row.getString("exportpolicy");
            String printPolicy = row.getString("printpolicy");
            // All-blank and all-DESENSITIZE policies are the defaults, and a row with only default
            // policies is rejected.
            if((StringUtils.isBlank(formPolicy) && StringUtils.isBlank(exportPolicy) && StringUtils.isBlank(printPolicy))
                    || (DESENSITIZE.equals(formPolicy) && DESENSITIZE.equals(exportPolicy) && DESENSITIZE.equals(printPolicy))){
                otherInputMessage.append('[').append(i + 1).append(']');
                continue;
            }

            // 收集相同实体字段下的授权对象
            String key = String.format("%s$%s",  row.getString("authorityentitynumber"), row.getString("authorityfieldident"));

            // Each list is collected under its entity$field key. The same user on two rows for the
            // same field is a duplicate; on two different fields it is not.
            verifyDuplicateData(key, row.getDynamicObjectCollection("userfields"), userIdMap,"fbasedataid_id", i);
            verifyDuplicateData(key, row.getDynamicObjectCollection("usergrps"), userGrpIdMap,"fbasedataid_id", i);
            verifyDuplicateData(key, row.getDynamicObjectCollection("permroles"), roleIdMap,"fbasedataid_id", i);
            verifyDuplicateData(key, row.getDynamicObjectCollection("permbusiroles"), busiroleIdMap,"fbasedataid_id", i);

        }

        // 校验用户对象为空
        if (StringUtils.isNotBlank(userTypeInputMessage.toString())) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("脱敏权限中第%s行数据未指定用户类型，请修改。",
                    "PrivacySchemeConfigPlugin_25", BOS_PRIVACY_PLUGIN), userTypeInputMessage.toString()));
            return true;
        }

        // 校验授权用户不为空
        if (StringUtils.isNotBlank(userInputMessage.toString())) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("脱敏权限中第%s行数据未指定授权用户，请修改。",
                    "PrivacySchemeConfigPlugin_10", BOS_PRIVACY_PLUGIN), userInputMessage.toString()));
            return true;
        }

        // 校验脱敏字段不为空
        if (StringUtils.isNotBlank(fieldInputMessage.toString())) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("脱敏权限中第%s行数据未指定脱敏字段，请修改。",
                    "PrivacySchemeConfigPlugin_11", BOS_PRIVACY_PLUGIN), fieldInputMessage.toString()));
            return true;
        }

        // 校验该行下所有权限策略为默认值,即全选为脱敏，此时该行在当前方案中无法保存
        if (StringUtils.isNotBlank(otherInputMessage.toString())) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("脱敏权限中控制策略每行至少有一项为非默认策略，第%s行请修改。",
                    "PrivacySchemeConfigPlugin_12", BOS_PRIVACY_PLUGIN), otherInputMessage.toString()));
            return true;
        }

        // 构建重复用户错误信息
        StringBuilder userErrorMessages = buildErrorMessage(userIdMap, ResManager.loadKDString("脱敏权限中第[%s]行的授权用户存在重复，请修改；",
                "PrivacySchemeConfigPlugin_13", BOS_PRIVACY_PLUGIN));
        StringBuilder userGrpErrorMessages = buildErrorMessage(userGrpIdMap, ResManager.loadKDString("脱敏权限中第[%s]行的授权用户组存在重复，请修改；",
                "PrivacySchemeConfigPlugin_26", BOS_PRIVACY_PLUGIN));
        StringBuilder roleErrorMessages = buildErrorMessage(roleIdMap, ResManager.loadKDString("脱敏权限中第[%s]行的授权通用角色存在重复，请修改；",
                "PrivacySchemeConfigPlugin_27", BOS_PRIVACY_PLUGIN));
        StringBuilder busiroleErrorMessages = buildErrorMessage(busiroleIdMap, ResManager.loadKDString("脱敏权限中第[%s]行的授权业务角色存在重复，请修改；",
                "PrivacySchemeConfigPlugin_28", BOS_PRIVACY_PLUGIN));
        // The duplicate messages of all four lists are joined, and the last character, the
        // trailing ；of the final message, is replaced by 。.
        StringBuilder message = new StringBuilder();
        if(StringUtils.isNotBlank(userErrorMessages.toString())){
            message.append(userErrorMessages);
        }
        if(StringUtils.isNotBlank(userGrpErrorMessages.toString())){
            message.append(userGrpErrorMessages);
        }
        if(StringUtils.isNotBlank(roleErrorMessages.toString())){
            message.append(roleErrorMessages);
        }
        if(StringUtils.isNotBlank(busiroleErrorMessages.toString())){
            message.append(busiroleErrorMessages);
        }

        if (StringUtils.isNotBlank(message.toString())) {
            message.deleteCharAt(message.length() - 1).append("。");
            this.getView().showErrorNotification(message.toString());
            return true;
        }
        return false;
    }

    private boolean isCheckDesenPerm() {

        // Reads checkdesenperm from the global control record, and returns false when no such
        // record exists.
        DynamicObject globalDObj =
                QueryServiceHelper.queryOne("privacy_global_control", "checkdesenperm", null);
        if (globalDObj != null) {
            return globalDObj.getBoolean("checkdesenperm");
        }
        return false;
    }

    private void verifyDuplicateData(String key, String baseDataId, Map<String, Map<Object, Set<Integer>>> repeatMap, int currentIndex) {
        if (StringUtils.isBlank(baseDataId)) return;
        Map<Object, Set<Integer>> indexMap = repeatMap.get(key);
        if (indexMap == null) {
            indexMap = new HashMap<>();
            repeatMap.put(key, indexMap);
        }
        Set<Integer> index = indexMap.get(baseDataId);

        if (index == null) {
            index = new HashSet<>(10);
            indexMap.put(baseDataId, index);
        }
        index.add(currentIndex + 1);
    }

    /**
     * Records the 1-based row number for each selected id under the key. An id listed twice in the
     * same row still gives one row number and is not reported as a duplicate.
     */
    private void verifyDuplicateData(String key, DynamicObjectCollection dataCollection, Map<String, Map<Object, Set<Integer>>> repeatMap, String fieldKey, int currentIndex) {
        for (DynamicObject data : dataCollection) {
            Map<Object, Set<Integer>> indexMap = repeatMap.get(key);
            if (indexMap == null) {
                indexMap = new HashMap<>();
                repeatMap.put(key, indexMap);
            }
            Object baseDataId = data.get(fieldKey);
            if (baseDataId == null) continue;
            Set<Integer> index = indexMap.get(baseDataId);

            if (index == null) {
                index = new HashSet<>(10);
                indexMap.put(baseDataId, index);
            }
            index.add(currentIndex + 1);
        }
    }

    /**
     * For each entity$field key, the row numbers of every id found on more than one row are merged
     * into one message. Rows 2 and 5 sharing a user give [2]、[5] through the ]、[ join. The order
     * within a message follows HashSet iteration.
     */
    private StringBuilder buildErrorMessage(Map<String, Map<Object, Set<Integer>>> repeatMap, String message) {
        StringBuilder userErrorMessages = new StringBuilder();
        for (Map<Object, Set<Integer>> value : repeatMap.values()) {
            Set<Integer> errorIndex = new HashSet<>();
            for (Set<Integer> indexes : value.values()) {
                if (indexes.size() > 1) {
                    errorIndex.addAll(indexes);
                }
            }
            if (!errorIndex.isEmpty()) {
                userErrorMessages.append(String.format(message, StringUtils.join(errorIndex.toArray(), "]、[")));
            }
        }
        return userErrorMessages;
    }

    /**
     * 脱敏方案，“脱敏规则” 存在多语言标签的情况要补充，还是通过默认的多语言标签
     */
    private void complementDenseMultiData() {

        // 不是多语言环境，直接退出
        if (!isMultiEnv()) {
            return;
        }

        // 查询方案所支持的多语言环境
        List<EnabledLang> enableLangs = ServiceFactory.getService(IInteService.class).getMultiLangEnabledLang();
        // Every enabled language is a candidate copy for each multilingual field.
        List<String> allLangs = new ArrayList<>(enableLangs.size());
        for (EnabledLang lang : enableLangs) {
            allLangs.add(lang.getNumber());
        }

        // 过滤表，按字段分组记录缺少的多语言环境
        Map<String, Item> filterMap = new LinkedHashMap<>(8);
        DynamicObjectCollection decryptColl = this.getModel().getEntryEntity(DECRYPT_ENTRY);
        for (DynamicObject dynamicObject : decryptColl) {
            // 非多语言字段不处理
            if (!"1112".equals(dynamicObject.getString(FDENSE_FIELD_TYPE))) {
                continue;
            }
            String fdense_entity_number = dynamicObject.getString(FDENSE_ENTITY_NUMBER);
            String fdense_field_ident = dynamicObject.getString(FDENSE_FIELD_IDENT);
            String fdense_app_name = dynamicObject.getString(FDENSE_APP_NAME);
            // Rows are grouped by entity number, field ident and app name joined with no
            // separator. The first row found for a group becomes the template for its new copies.
            String filterMapKey = fdense_entity_number + fdense_field_ident + fdense_app_name;
            Item item = filterMap.get(filterMapKey);
            if (item == null) {
                item = new Item();
                // 记录原始行
                item.setDynamicObject(dynamicObject);
                // Each group gets its own copy of the language list, so removing seen languages
                // does not affect other groups.
                item.setLangs(new ArrayList<>(allLangs));
                filterMap.put(filterMapKey, item);
            }

            // 遍历当前行的所有多语言环境，把已出现的从lang中删除，剩下的环境重复本行数据
            String locale = dynamicObject.getString(DENSEFIELDLOCALE);
            // Removes the row's language from the remaining list; a row with a blank language
            // removes nothing. With languages L1, L2 and L3 and rows with a blank language and L2,
            // copies for L1 and L3 are created.
            for (Iterator<String> it = item.getLangs().iterator(); it.hasNext(); ) {
                String tmpLocale = it.next();
                if ((locale != null && locale.equalsIgnoreCase(tmpLocale))) {
                    it.remove();
                    break;
                }
            }
        }

        // Copies are created inside an init block and take the template's rule id, label id and
        // descriptive columns, plus the missing language.
        this.getModel().beginInit();
        for (Map.Entry<String, Item> entry : filterMap.entrySet()) {
            DynamicObject dynamicObject = entry.getValue().getDynamicObject();
            for (String lang : entry.getValue().getLangs()) {
                IDataModel model = this.getModel();
                Integer rowIndex = this.getModel().createNewEntryRow(DECRYPT_ENTRY);
                model.setValue("fdense_field_ident", dynamicObject.get("fdense_field_ident"), rowIndex);
                model.setValue("fdense_field_name", dynamicObject.get("fdense_field_name"), rowIndex);
                model.setValue(FDENSE_FIELD_TYPE, dynamicObject.get(FDENSE_FIELD_TYPE), rowIndex);
                model.setValue(FDESEN_RULE_BASEDATA, dynamicObject.get(FDESEN_RULE_BASEDATA_ID), rowIndex);
                model.setValue(FDENSE_ENTITY_NUMBER, dynamicObject.get(FDENSE_ENTITY_NUMBER), rowIndex);
                model.setValue("fdense_app_number", dynamicObject.get("fdense_app_number"), rowIndex);
                model.setValue("fdense_cloud_number", dynamicObject.get("fdense_cloud_number"), rowIndex);
                model.setValue("fdense_field_desc", dynamicObject.get("fdense_field_desc"), rowIndex);
                model.setValue("fdense_table_name", dynamicObject.get("fdense_table_name"), rowIndex);
                model.setValue("fdense_entity_name", dynamicObject.get("fdense_entity_name"), rowIndex);
                model.setValue(FDENSE_APP_NAME, dynamicObject.get(FDENSE_APP_NAME), rowIndex);
                model.setValue("fdense_cloud_name", dynamicObject.get("fdense_cloud_name"), rowIndex);
                model.setValue(DENSE_LABEL_ID, dynamicObject.get(DENSE_LABEL_ID), rowIndex);
                model.setValue(DENSEFIELDLOCALE, lang, rowIndex);
            }
        }
        this.getModel().endInit();
    }

    private void action_denseLocaleChange(PropertyChangedArgs e) {

        ChangeData[] changeData = e.getChangeSet();
        Object newValue = changeData[0].getNewValue(); // 默认：  多语言环境发生变更
        Object oldValue = changeData[0].getOldValue();

        // 判断是否要重设脱敏规则
        boolean isNeed = false;
        if (newValue != null && oldValue != null) {
            if (newValue.equals(oldValue)) {
                isNeed = false;
            } else {
                isNeed = true;
            }
        } else {
            if (newValue == oldValue) {
                isNeed = false;
            } else {
                isNeed = true;
            }
        }
        if (isNeed) {
            // 对脱敏策略进行过滤处理
            ComboEdit fdesensitize_rule = this.getView().getControl(FDESENSITIZE_RULE);
            ComboProp comboProp = (ComboProp) fdesensitize_rule.getProperty();
            List<ValueMapItem> comboItems = comboProp.getComboItems();
            List<ComboItem> list = new ArrayList<>(6);

            for (ValueMapItem item : comboItems) {
                ComboItem comboItem = new ComboItem(item.getName(), item.getValue());
                comboItem.setItemVisible(item.isItemVisible());
                list.add(comboItem);
            }
            // 如果不是默认环境，则要将 '随字段设置'选项显示出来
            if (StringUtils.isEmpty((String) newValue) || DEFAULT.equalsIgnoreCase((String) newValue)) {
                // 默认多语言
            } else {
                // 其它多语言
                for (ComboItem item : list) {
                    if ("FOLLOW".equals(item.getValue())) {
                        item.setItemVisible(true);
                        break;
                    }
                }
            }
            fdesensitize_rule.setComboItems(list);
        }
    }

    private void initDesensitizationRules() {
        // 处理脱敏规则为跟随字段设置
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(DECRYPT_ENTRY);
        // Multilingual rows without a language are the default rows. Their rule is recorded per
        // app$entity$field key so FOLLOW rows can be resolved.
        Map<String, String> desenRules = new HashMap<>(entryEntity.size());

        // 设置脱敏规则
        Set<String> numberOrIdList = new HashSet<>(10);
        for (DynamicObject dynamicObject : entryEntity) {
            String numberOrId = dynamicObject.getString(FDESEN_RULE_BASEDATA_ID);
            if (StringUtils.isNotBlank(numberOrId)) {
                numberOrIdList.add(numberOrId);
            }
            if ("1112".equals(dynamicObject.getString(FDENSE_FIELD_TYPE))
                    && StringUtils.isBlank(dynamicObject.getString(DENSEFIELDLOCALE))) {
                String key = String.format("%s$%s$%s", dynamicObject.getString(FDENSE_APP_NAME), dynamicObject.getString(FDENSE_ENTITY_NUMBER), dynamicObject.getString(FDENSE_FIELD_IDENT));
                desenRules.put(key, dynamicObject.getString(FDESEN_RULE_BASEDATA_ID));
            }
        }

        // 隐私方案里的多语言默认字段，脱敏规则如果设置为字段跟随，需要再次设置
        int rowCount = this.getModel().getEntryRowCount(DECRYPT_ENTRY);
        this.getModel().beginInit();
        for (int i = 0; i < rowCount; i++) {
            DynamicObject row = this.getModel().getEntryRowEntity(DECRYPT_ENTRY, i);
            if ("FOLLOW".equals(row.getString(FDESEN_RULE_BASEDATA_ID))) {
                String key = String.format("%s$%s$%s", row.getString(FDENSE_APP_NAME), row.getString(FDENSE_ENTITY_NUMBER), row.getString(FDENSE_FIELD_IDENT));
                // A FOLLOW row whose default row holds rule R gets R in both rule columns. With no
                // default row, it stays FOLLOW.
                String rule = desenRules.getOrDefault(key, "FOLLOW"); // 当不存在默认多语言时，还是随用字段设置
                this.getModel().setValue(FDESEN_RULE_BASEDATA_ID, rule, i);
                this.getModel().setValue(FDESEN_RULE_BASEDATA, rule, i);
            }
        }

        // The collected values may be rule numbers rather than ids; setDesensitizationRules
        // resolves those by number.
        QFilter numberFilter = new QFilter("number", "in", numberOrIdList.toArray());
        setDesensitizationRules(numberOrIdList, numberFilter);

        this.getModel().endInit();
    }

    private void setDesensitizationRules(Set<String> numberOrIdList, QFilter filter) {
        // Only rows whose rule id column is set but whose base-data value is empty are changed.
        if (CollectionUtils.isEmpty(numberOrIdList)) return;

        Map<Object, DynamicObject> data = businessDataServiceHelper.loadFromCache("privacy_desen_rules",
                "id, number, name", new QFilter[]{filter});
        if(CollectionUtils.isEmpty(data)) return;
        Map<String, String> ruleIdByNumber = new HashMap<>(data.size());
        for (DynamicObject desenRule : data.values()) {
            ruleIdByNumber.put(desenRule.getString("number"), desenRule.getPkValue().toString());
        }
        int rowCount = this.getModel().getEntryRowCount(DECRYPT_ENTRY);

        for (int i = 0; i < rowCount; i++) {
            String rule = this.getModel().getValue(FDESEN_RULE_BASEDATA_ID, i).toString();
            Object value = this.getModel().getValue(FDESEN_RULE_BASEDATA, i);
            // A stored number found among the loaded rules is replaced by that rule's id; an
            // unknown value is written as it is. A row holding NO with empty base data gets the NO
            // rule's id.
            if (StringUtils.isNotEmpty(rule) && value == null) {
                String ruleId = ruleIdByNumber.get(rule);
                if (StringUtils.isNotEmpty(ruleId)) {
                    rule = ruleId;
                }
                this.getModel().setValue(FDESEN_RULE_BASEDATA, rule, i);
            }
        }


    }

    private void initEncryptionScheme() {

        // The combo starts with NO, labelled as no encryption, then has one item per scheme.
        // Schemes numbered LICENCE-SIGNATURE or with usage 1 are excluded, and disabled schemes
        // are listed but hidden.
        ComboEdit fencrypt_algorithm = (ComboEdit) this.getControl(FENCRYPT_ALGORITHM);
        List<ComboItem> comboItems = new ArrayList<>(6);
        ComboItem defaultItem = new ComboItem();
        defaultItem.setValue("NO"); // 默认环境
        defaultItem.setCaption(new LocaleString(ResManager.loadKDString("不加密",
                "PrivacySchemeConfigPlugin_15", BOS_PRIVACY_PLUGIN)));
        comboItems.add(defaultItem);
        QFilter filter = new QFilter("number", "!=", "LICENCE-SIGNATURE");
        filter.and("usage", "!=", "1");
        Map<Object, DynamicObject> data = businessDataServiceHelper.loadFromCache("perm_encryptionscheme", "id, number, name, enable",
                new QFilter[]{filter});
        List<DynamicObject> encryptSchemes = new ArrayList<>(data.values());
        Map<Object, String> encryptSchemesMap = new HashMap<>(encryptSchemes.size());
        for (DynamicObject scheme : encryptSchemes) {
            ComboItem item = new ComboItem();
            item.setValue(scheme.getPkValue().toString());
            item.setCaption(new LocaleString(scheme.getString("name")));
            item.setItemVisible(scheme.getBoolean("enable"));
            comboItems.add(item);
            encryptSchemesMap.put(scheme.getPkValue(), scheme.getString("name"));
        }
        fencrypt_algorithm.setComboItems(comboItems);
        // The id-to-name map lets checkEncryptionScheme name a disabled scheme in its error.
        this.getPageCache().put(ENCRYPT_SCHEMES, SerializationUtils.toJsonString(encryptSchemesMap));
    }

    /**
     * 对比加密算法后保存本地缓存.
     */
    private void updateEncryptCache() {
        // Builds the row id to algorithm snapshot used by checkContentChange. Unsaved rows without
        // an id are left out, and an empty map is stored as null, which reads back as blank.
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity(ENCRYPT_ENTRY);
        Map<String, String> encryptAlgorithmMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            if(StringUtils.isBlank(dynamicObject.getString("id"))) continue;
            encryptAlgorithmMap.put(dynamicObject.getString("id"), dynamicObject.getString(FENCRYPT_ALGORITHM));
        }
        this.getPageCache().put(ENCRYPT_ENTRY, CollectionUtils.isEmpty(encryptAlgorithmMap) ? null : SerializationUtils.toJsonString(encryptAlgorithmMap));

    }

    /**
     * 检查当前使用的加密方案是否启用
     */
    private boolean checkEncryptionScheme() {
        // Every algorithm other than NO is parsed as a long scheme id and checked for being
        // enabled, and the first disabled one stops the save. A missing or empty name map skips
        // the whole check.
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity(ENCRYPT_ENTRY);
        String encryptSchemesStr = this.getPageCache().get(ENCRYPT_SCHEMES);
        if (StringUtils.isEmpty(encryptSchemesStr)) {
            return false;
        }
        Map encryptSchemes = SerializationUtils.fromJsonString(encryptSchemesStr, Map.class);
        if (encryptSchemes.isEmpty()) {
            return false;
        }

        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            String fencrypt_algorithm = dynamicObject.getString(FENCRYPT_ALGORITHM);
            if (StringUtils.isNotEmpty(fencrypt_algorithm) && !"NO".equals(fencrypt_algorithm)) {
                Long schemeId = Long.parseLong(fencrypt_algorithm);
                if (!PermissionServiceHelper.checkSchemeEnable(schemeId)) {
                    String schemesName = (String) encryptSchemes.get(fencrypt_algorithm);
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("加密方案【%s】未启用，请检查。",
                            "PrivacySchemeConfigPlugin_16", BOS_PRIVACY_PLUGIN, schemesName)));
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * 把脱敏规则变更时，相同实体，相同字段，要把相同脱敏规则的也要更新一遍
     */
    private void updateDenseMultiData(Object oldValue, Object newValue, int rowIndex) {
        // 获取需要进行更新的数据唯一值
        DynamicObject currentRow = this.getModel().getEntryRowEntity(DECRYPT_ENTRY, rowIndex);
        // Other rows with the same app$entity$field key and the old rule id get the new rule.
        // Changing the default row from A to B moves an L1 copy still on A to B, while an L2 copy
        // on C keeps C.
        String key = String.format("%s$%s$%s", currentRow.getString(FDENSE_APP_NAME), currentRow.getString(FDENSE_ENTITY_NUMBER), currentRow.getString(FDENSE_FIELD_IDENT));
        int rowCount = this.getModel().getEntryRowCount(DECRYPT_ENTRY);
        for (int i = 0; i < rowCount; i++) {
            if (i == rowIndex) continue;
            DynamicObject row = this.getModel().getEntryRowEntity(DECRYPT_ENTRY, i);
            String entityNumber = row.getString(FDENSE_ENTITY_NUMBER);
            String fieldIdent = row.getString(FDENSE_FIELD_IDENT);
            String appName = row.getString(FDENSE_APP_NAME);
            String rowKey = String.format("%s$%s$%s", appName, entityNumber, fieldIdent);
            if (StringUtils.equals(key, rowKey) && oldValue.equals(row.getString(FDESEN_RULE_BASEDATA_ID))) {
                this.getModel().setValue(FDESEN_RULE_BASEDATA, newValue, i);
            }
        }
    }

    protected void clearCache() {
        // Called after save and after delete. Because it is protected, a subclass can override it.
        PrivacyDataCenterManager.clearCache();
    }


    private void loadNoDesensitizationRules() {
        // Loads the id of the rule numbered NO only when the page cache does not have it yet. With
        // several matches, the last one read is kept.
        if (StringUtils.isBlank(this.getView().getPageCache().get(NO))) {
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("loadDesensitizationRules", "privacy_desen_rules",
                    "id,number", new QFilter[]{new QFilter("number", "=", "NO")}, null)) {
                while (dataSet.hasNext()) {
                    Row data = dataSet.next();
                    this.getView().getPageCache().put(NO, data.getString("id"));
                }
            }
        }
    }

    private long getGroupId() {
        // No group means the default group, id 0; addEncryptEntryRowData and
        // checkLabelRepeatReference depend on that value.
        DynamicObject group = (DynamicObject) this.getModel().getValue("group");//当前方案bos_group对象
        long groupId = 0L; // 默认分组的id
        if (group != null) {
            groupId = (long) group.getPkValue();
        }
        return groupId;
    }

    private void handleDesenStrategy(String number, int rowIndex, boolean resetVal) {
        // Rule NO makes the strategy cell read-only with PLAINTEXT, and any other rule makes it
        // editable with DESENSITIZE. When resetVal is false, only the editability changes.
        if (NO.equals(number)) {
            this.getView().setEnable(Boolean.FALSE, rowIndex, DESEN_STRATEGY);
            if (resetVal) {
                this.getModel().setValue(DESEN_STRATEGY, "PLAINTEXT", rowIndex);
            }
        } else {
            this.getView().setEnable(Boolean.TRUE, rowIndex, DESEN_STRATEGY);
            if (resetVal) {
                this.getModel().setValue(DESEN_STRATEGY, "DESENSITIZE", rowIndex);
            }
        }
    }


    /**
     * Interfaces behind the three delegate fields; each method has the same signature as the
     * static helper it calls.
     */
    interface IDB {
        DataSet queryDataSet(String algoKey, DBRoute dbRoute, String sql, Object[] params);
        <T> T query(DBRoute dbRoute, String sql, Object[] params, ResultSetHandler<T> rh);
    }

    interface  IQueryServiceHelper {
        DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters);
        boolean exists(String entityName, QFilter[] qFilters);
    }

    interface  IBusinessDataServiceHelper {
        Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters);
        DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters);
        DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters);
    }

    /**
     * Group record used by complementDenseMultiData: the template row plus the languages that still
     * have no row.
     */
    static class Item {
        private List<String> langs;
        private DynamicObject dynamicObject;

        public List<String> getLangs() {
            return langs;
        }

        public void setLangs(List<String> langs) {
            this.langs = langs;
        }

        public DynamicObject getDynamicObject() {
            return dynamicObject;
        }

        public void setDynamicObject(DynamicObject dynamicObject) {
            this.dynamicObject = dynamicObject;
        }
    }

}
