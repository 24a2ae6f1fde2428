/*
 * Lets the user pick the apps whose entity fields are searched when fields are added to a data label
 * by data. OK closes this form and opens privacy_label_entityfield from the label form with the chosen
 * apps in the custom param "list"; the rows picked there come back to the label form's plugin through
 * the "addfield" close callback.
 */
package kd.bos.privacy.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

/**
 * 根据数据选择字段：选择应用
 */
public class PrivacyCloudSelectPlugin extends AbstractFormPlugin {
    private static final String ENTRY_ENTITY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        DynamicObjectCollection apps = BizAppServiceHelp.getAllBizApps();
        for (DynamicObject app : apps) {
            int row = this.getModel().createNewEntryRow(ENTRY_ENTITY);
            this.getModel().setValue("appid", app.getString("id"), row);
            this.getModel().setValue("appname", app.getString("name"), row);
        }
    }

    @Override
    public void click(EventObject evt) {
        EntryGrid grid = this.getControl(ENTRY_ENTITY);
        int[] rows = grid.getSelectRows();
        if (rows == null || rows.length == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择应用。", "PrivacyCloudSelectPlugin_0", "bos-privacy-plugin"));
            return;
        }
        List<Map<String, Object>> list = new ArrayList<>(rows.length);
        for (int row : rows) {
            Map<String, Object> app = new HashMap<>(1);
            app.put("id", this.getModel().getValue("appid", row));
            list.add(app);
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("privacy_label_entityfield");
        showParameter.setCustomParam("list", list);
        showParameter.setCloseCallBack(new CloseCallBack(DataSecurityLabelPlugin.class.getName(), "addfield"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().close();
        this.getView().getParentView().showForm(showParameter);
        getView().sendFormAction(getView().getParentView());
    }
}
