/*
 * Field picker of the privacy scheme's authority and decryption rows. It lists one row per field row
 * of the data label chosen on the scheme page, read from that page's model through the custom param
 * "mainPageId" (a new scheme is not saved yet). OK returns the chosen rows, with fieldident,
 * fieldname, entityname, entitynumber and labelid (the label field row's id), and closes.
 */
package kd.bos.privacy.plugin;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 隐私方案：选择字段
 */
public class PrivacySchemeFieldSelectPlugin extends AbstractFormPlugin {
    private static final String ENTRY_ENTITY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView mainView = this.getView().getView(this.getView().getFormShowParameter().getCustomParam("mainPageId"));
        DynamicObject label = (DynamicObject) mainView.getModel().getValue("fdatalabelid");
        if (label == null) {
            return;
        }
        DynamicObject tags = BusinessDataServiceHelper.loadSingle(label.getPkValue(), "privacy_data_tags");
        for (DynamicObject field : tags.getDynamicObjectCollection("ffeildsentry")) {
            int row = this.getModel().createNewEntryRow(ENTRY_ENTITY);
            this.getModel().setValue("fieldident", field.getString("ffield_ident"), row);
            this.getModel().setValue("fieldname", field.getString("ffield_desc"), row);
            this.getModel().setValue("entityname", field.getString("fentity_name"), row);
            this.getModel().setValue("entitynumber", field.getString("fentity_number"), row);
            this.getModel().setValue("labelid", field.getString("id"), row);
        }
    }

    @Override
    public void click(EventObject evt) {
        EntryGrid grid = this.getControl(ENTRY_ENTITY);
        DynamicObjectCollection rows = this.getModel().getEntryEntity(ENTRY_ENTITY);
        DynamicObjectCollection chosen = new DynamicObjectCollection(rows.getDynamicObjectType(), null);
        for (int row : grid.getSelectRows()) {
            chosen.add(rows.get(row));
        }
        this.getView().returnDataToParent(chosen);
        this.getView().close();
    }
}
