/*
 * Quick configuration of a desensitization rule. OK returns the entered "matchrules" and
 * "replacement" as a map to the opener's "quickConfig" callback and closes.
 */
package kd.bos.privacy.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 脱敏规则：快速配置
 */
public class PrivacyQuickConfigPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        Map<String, Object> rules = new HashMap<>(2);
        rules.put("matchrules", this.getModel().getValue("matchrules"));
        rules.put("replacement", this.getModel().getValue("replacement"));
        this.getView().returnDataToParent(rules);
        this.getView().close();
    }
}
