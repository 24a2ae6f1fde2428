/*
 * Edits the single global privacy-control record. createNewData replaces the new blank record with
 * the one already stored, when a record can be loaded from cache. Clicking "template" opens the
 * decrypt-message editor as a modal, passing the entity name and the current template text. The
 * "templateCallBack" close callback writes the returned text back into the template field. A save
 * clears the PrivacyDataCenterManager cache.
 */
package kd.bos.privacy.plugin;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.privacy.PrivacyDataCenterManager;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PrivacyGlobalControlPlugin extends AbstractFormPlugin {

    private static final String TEMPLATE = "template";
    private static final String PRIVACY_DECRYPT_MESSAGE = "privacy_decrypt_message";

    @Override
    public void registerListener(EventObject e) {

        addItemClickListeners(new String[]{"tbmain"});
        super.registerListener(e);
    }

    @Override
    public void initialize() {

        super.initialize();
        // The template field is registered as clickable, so clicking it opens the editor instead
        // of allowing direct editing.
        this.addClickListeners(new String[]{TEMPLATE});
        // 标题后缀—编辑
        String caption = ResManager.loadKDString("全局控制_编辑",
                "PrivacyGlobalControlPlugin_0", "bos-privacy-plugin");
        this.getView().getFormShowParameter().setCaption(caption);
    }

    public void createNewData(BizDataEventArgs e) {

        String entityName = this.getModel().getDataEntityType().getName();
        // An empty filter array loads any one cached record of this entity. When none exists, the
        // framework's new record is used.
        DynamicObject dataEntity = BusinessDataServiceHelper.loadSingleFromCache(entityName, new QFilter[0]);
        if (dataEntity != null) {
            e.setDataEntity(dataEntity);
        }
    }

    @Override
    public void click(EventObject evt) {

        super.click(evt);
        Control source = (Control) evt.getSource();
        switch (source.getKey()) {
            case TEMPLATE:
                this.showForm(PRIVACY_DECRYPT_MESSAGE);
                break;
            default:
                break;
        }
    }

    private void showForm(String formId) {

        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);

        // The current template text is handed to the editor as "value" so it opens with the
        // existing content.
        String content = (String) this.getView().getModel().getValue(TEMPLATE);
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
        if ("templateCallBack".equals(actionId) && closedCallBackEvent.getReturnData() != null) {
            // A close without returned data leaves the template as it was.
            this.getModel().setValue(TEMPLATE, closedCallBackEvent.getReturnData());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {

        // A missing operation result skips everything, and only a "save" clears the data-center
        // cache.
        if (e.getOperationResult() == null) {
            return;
        }
        if ("save".equals(e.getOperateKey())) {
            PrivacyDataCenterManager.clearCache();
        }
    }
}
