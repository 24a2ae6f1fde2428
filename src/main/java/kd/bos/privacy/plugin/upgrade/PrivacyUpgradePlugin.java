/*
 * Page plugin of the upgrade setup form (privacy_upgrade). Its confirm button "btnok" validates the
 * input, creates the scheduled upgrade job and its one-shot plan from the notifier, message
 * channels, start time and encryption scheme, shows the success notice on the page that opened this
 * one, and closes.
 */
package kd.bos.privacy.plugin.upgrade;

import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;

public class PrivacyUpgradePlugin extends AbstractUpgradePlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("btnok".equals(((Control) evt.getSource()).getKey()) && valid()) {
            DynamicObject notifier = (DynamicObject) getModel().getValue("notifier");
            generateScheduleTask((Long) notifier.getPkValue(), (String) getModel().getValue("msgchannels"),
                (Date) getModel().getValue("starttime"), String.valueOf(getModel().getValue("algorithm")));
            showSuccessMsg(getView().getFormShowParameter().getParentPageId());
            getView().close();
        }
    }
}
