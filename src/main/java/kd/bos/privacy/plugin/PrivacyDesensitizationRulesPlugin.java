/*
 * Adds form logic to the desensitization rule bill. On save it stamps the current developer (ISV)
 * id, and after a save it reloads DesensitizeStrategyFactory. The "simulated" operation opens a
 * modal test form with the current match and replacement rules, then cancels the operation itself.
 * A preset rule owned by another developer is forced into view mode when it is bound. The
 * "configuration" label opens a quick-config form, and closedCallBack copies its two returned
 * values back into the rule fields.
 */
package kd.bos.privacy.plugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.privacy.DesensitizeStrategyFactory;
import kd.bos.servicehelper.ISVServiceHelper;

public class PrivacyDesensitizationRulesPlugin extends AbstractBillPlugIn {

    private static final Log log = LogFactory.getLog("PrivacyDesensitizationRulesPlugin");
    private static final String BOS_PRIVACY_PLUGIN = "bos-privacy-plugin";

    @Override
    public void registerListener(EventObject e) {
        Label quick = (Label) this.getControl("configuration");
        quick.addClickListener(this);
        this.addItemClickListeners("tbmain");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        if ("save".equals(operate.getOperateKey())) {
            // Every save overwrites isv with the current developer id. afterBindData later
            // compares against this value to decide whether a preset rule is editable.
            String isv = ISVServiceHelper.getISVInfo().getId();
            this.getModel().setValue("isv", isv);
        } else if (StringUtils.equals(operate.getOperateKey(), "simulated")) {
            Object matchRules = this.getModel().getValue("matchrules");
            Object replacement = this.getModel().getValue("replacement");
            // Both values must be present before simulating. A missing one shows a tip and cancels
            // the operation.
            if (matchRules == null || replacement == null) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "匹配规则与替换规则字段内容不能为空，请维护。", "PrivacyDesensitizationRulesPlugin_2", BOS_PRIVACY_PLUGIN));
                args.setCancel(true);
                return;
            }
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("priavcy_simulated_operate");
            showParameter.setCustomParam("matchrules", matchRules);
            showParameter.setCustomParam("replacement", replacement);
            // The rule's primary key is passed as "strategy" alongside the two rule texts.
            showParameter.setCustomParam("strategy", this.getModel().getDataEntity().getPkValue());
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(showParameter);
            // The operation is always cancelled after opening the form, so "simulated" never runs
            // as a real operation.
            args.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        if ("save".equals(afterDoOperationEventArgs.getOperateKey())) {
            // Reloading after every save lets the saved rule take effect in
            // DesensitizeStrategyFactory.
            DesensitizeStrategyFactory.reload();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        Object preset = this.getModel().getValue("preset");
        // Only preset rules are checked. A blank current ISV id never locks the bill, and a
        // mismatching isv switches both the bill status and the show parameter to VIEW.
        if ((Boolean) preset) {
            String currentIsv = ISVServiceHelper.getISVInfo().getId();
            Object isv = this.getModel().getValue("isv");
            if (StringUtils.isNotBlank(currentIsv) && !currentIsv.equals(isv)) {
                ((IBillView) this.getView()).setBillStatus(BillOperationStatus.VIEW);
                this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
                log.info("kd.bos.privacy.plugin.PrivacyDesensitizationRulesPlugin.afterBindData, isv:{}, currentIsv:{}",
                        isv, currentIsv);
                this.getView().showTipNotification(ResManager.loadKDString(
                        "非当前开发商预置数据，不允许编辑。", "PrivacyDesensitizationRulesPlugin_1", BOS_PRIVACY_PLUGIN));
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (StringUtils.equals("configuration", key)) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("privacy_quick_config");
            // The "quickConfig" action id links this modal to the branch in closedCallBack.
            showParameter.setCloseCallBack(new CloseCallBack(this, "quickConfig"));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        if (StringUtils.equals("quickConfig", actionId)) {
            Map<String, Object> rows = (Map<String, Object>) event.getReturnData();
            // A null or empty result, for example when the dialog is closed without confirming,
            // leaves both fields unchanged.
            if (CollectionUtils.isEmpty(rows)) {
                return;
            }
            this.getModel().setValue("matchrules", rows.get("matchrules"));
            this.getModel().setValue("replacement", rows.get("replacement"));
        }
    }
}
