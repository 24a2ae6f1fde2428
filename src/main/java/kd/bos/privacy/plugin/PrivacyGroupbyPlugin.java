/*
 * Maintains the field-group form's grid of chosen fields. Clicking the add-field toolbar item
 * opens a modal, multi-select lookup list. When that list closes with the ADD_FIELD action id,
 * closedCallBack receives the selected rows as maps and appends one entry row for each, copying
 * the fdense_* values into the field, entity, app and cloud columns. Rows whose entity number and
 * field ident are already in the grid are skipped and reported together in one tip notification.
 */
package kd.bos.privacy.plugin;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;

/**
 *   字段组表单
 */
public class PrivacyGroupbyPlugin extends AbstractFormPlugin {
    /**
     * Key of the entry grid holding the chosen fields; it is read for the duplicate check and
     * appended to by closedCallBack.
     */
    private static final String FFEILDS_ENTRY = "ffeildsentry";
    private static final String BTN_ADD_FIELD = "btnaddfield";
    /**
     * Action id of the close callback; it ties the dialog opened in itemClick to the handling
     * branch in closedCallBack.
     */
    private static final String ADD_FIELD ="addfield";
    private static final String FFIELD_IDENT = "ffield_ident";
    private static final String FFIELD_DESC = "ffield_desc";
    private static final String FFIELD_TYPE = "ffield_type";
    /**
     * FENTITY_NUMBER together with FFIELD_IDENT forms the key used to detect fields that are
     * already listed.
     */
    private static final String FENTITY_NUMBER = "fentity_number";
    private static final String FENTITY_NAME = "fentity_name";
    private static final String FAPP_NUMBER = "fapp_number";
    private static final String FAPP_NAME = "fapp_name";
    private static final String FCLOUD_NUMBER = "fcloud_number";
    private static final String FCLOUD_NAME = "fcloud_name";
    private static final String BOS_PRIVACY_PLUGIN = "bos-privacy-plugin";



    @Override
    public void registerListener(EventObject e) {
        // Both toolbars are registered so their item clicks reach itemClick, where only the
        // add-field item is acted on.
        addItemClickListeners(new String[] {"toolbarap","advcontoolbarap"});
        super.registerListener(e);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if("btnaddfield".equals(itemKey)){
            /** [打开字段选择对话框] */
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId("add_groupby_field");
            showParameter.setFormId("privacy_treelistf7");
            // The callback id routes the dialog's returned data back to this plugin's
            // closedCallBack under ADD_FIELD.
            showParameter.setCloseCallBack(new CloseCallBack(this, ADD_FIELD));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            StyleCss css = new StyleCss();
            css.setWidth("960px");
            css.setHeight("580px");
            showParameter.getOpenStyle().setInlineStyleCss(css);
            showParameter.setF7Style(0);
            // Multi-select lookup lets several fields come back at once as a list of row maps.
            showParameter.setMultiSelect(true);
            showParameter.setShowTitle(false);//是否展示标题
            showParameter.setLookUp(true);
            getView().showForm(showParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        if(ADD_FIELD.equalsIgnoreCase(actionId)){
            List<Map<String, Object>> rows= (List)closedCallBackEvent.getReturnData();
            // A null return leaves the grid unchanged.
            if (rows==null){
                return;
            }
            DynamicObjectCollection entryEntity = getModel().getEntryEntity(FFEILDS_ENTRY);
            // Keys join entity number and field ident with $, so entity e1 and ident f1 give
            // e1$f1. The same format is built for each returned row, so a hit means the field is
            // already in the grid.
            Set<String> keySet=new HashSet<>(10);
            for (DynamicObject dynamicObject : entryEntity) {
                String key=String.format("%s$%s", dynamicObject.get(FENTITY_NUMBER),dynamicObject.get(FFIELD_IDENT));
                keySet.add(key);
            }
            StringBuilder errorMsg = new StringBuilder();
            for (Map<String, Object> row : rows) {
                String key=String.format("%s$%s", row.get("fdense_entity_number"),row.get("fdense_field_ident"));
                if (keySet.contains(key)) {
                    // Each duplicate is collected as a [number ident]/ piece, for example [e1
                    // f1]/[e2 f2]/, and is not added.
                    errorMsg.append(String.format("[%s %s]/", row.get("fdense_entity_number"), row.get("fdense_field_ident")));
                    continue;
                }
                IDataModel model = getModel();
                // The new row's index comes from createNewEntryRow, and every setValue below
                // targets that index.
                int rowIndex = getModel().createNewEntryRow(FFEILDS_ENTRY);
                model.setValue(FFIELD_IDENT, row.get("fdense_field_ident"), rowIndex);
                model.setValue(FFIELD_DESC, row.get("fdense_field_desc"), rowIndex);
                model.setValue(FFIELD_TYPE, row.get("fdense_field_type"), rowIndex);
                model.setValue(FENTITY_NUMBER, row.get("fdense_entity_number"), rowIndex);
                model.setValue(FENTITY_NAME, row.get("fdense_entity_name"), rowIndex);
                model.setValue(FAPP_NUMBER, row.get("fdense_app_number"), rowIndex);
                model.setValue(FAPP_NAME, row.get("fdense_app_name"), rowIndex);
                model.setValue(FCLOUD_NUMBER, row.get("fdense_cloud_number"), rowIndex);
                model.setValue(FCLOUD_NAME, row.get("fdense_cloud_name"), rowIndex);
            }
            if (StringUtils.isNotBlank(errorMsg.toString())){
                // Drops the trailing slash, so [e1 f1]/[e2 f2]/ becomes [e1 f1]/[e2 f2] before it
                // fills the %s of the localized tip.
                errorMsg = errorMsg.deleteCharAt(errorMsg.length() - 1);
                getView().showTipNotification(String.format(ResManager.loadKDString("%s已经被引用，已引用字段将不会被重复引用。",
                        "DataSecurityLabelPlugin_2", BOS_PRIVACY_PLUGIN), errorMsg.toString()));
            }
        }
    }
}
