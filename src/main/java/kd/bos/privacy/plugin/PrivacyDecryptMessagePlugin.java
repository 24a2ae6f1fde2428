/*
 * Edits the decryption tip template. The text opens preset from the custom param "value"; OK returns
 * the edited text to the opener's "templateCallBack" and closes.
 */
package kd.bos.privacy.plugin;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 解密提示信息
 */
public class PrivacyDecryptMessagePlugin extends AbstractFormPlugin {
    private static final String TEMPLATE = "template";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        this.getModel().setValue(TEMPLATE, this.getView().getFormShowParameter().getCustomParam("value"));
    }

    @Override
    public void click(EventObject evt) {
        this.getView().returnDataToParent(this.getModel().getValue(TEMPLATE));
        this.getView().close();
    }
}
