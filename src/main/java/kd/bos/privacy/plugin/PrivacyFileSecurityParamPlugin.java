/*
 * Drives the file-security parameter form from the JVM system property formed by the tenant id
 * plus "_privacycenter.enable". On new data the property sets the openprivacycenter checkbox.
 * After binding, the property, or the saved checkbox when the property is unset, decides whether
 * the "privacysecparamflex" panel stays editable. The "donothing" operation clears the
 * PrivacyEncryptService cache.
 */
package kd.bos.privacy.plugin;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.privacy.service.PrivacyEncryptService;
import kd.bos.util.StringUtils;

public class PrivacyFileSecurityParamPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        String tenantId = RequestContext.get().getTenantId();
        String privacyCenterEnable = System.getProperty(tenantId + "_privacycenter.enable");
        // "false" gives false and "true" gives true. Any other non-empty value, such as "yes",
        // also gives false. When the property is unset or empty, the model default is kept.
        if ("false".equals(privacyCenterEnable)) {
            this.getModel().setValue("openprivacycenter", Boolean.FALSE);
        } else if ("true".equals(privacyCenterEnable)) {
            this.getModel().setValue("openprivacycenter", Boolean.TRUE);
        } else if (!StringUtils.isEmpty(System.getProperty(tenantId + "_privacycenter.enable"))) {
            this.getModel().setValue("openprivacycenter", Boolean.FALSE);
        }
    }
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        String tenantId = RequestContext.get().getTenantId();
        String privacyCenterEnable = System.getProperty(tenantId + "_privacycenter.enable");
        // Any non-empty property value locks the panel, including "true" and unrecognised values.
        // Only when it is unset or empty does the stored checkbox decide, and then a true checkbox
        // locks the panel.
        if ("false".equals(privacyCenterEnable)) {
            this.getView().setEnable(Boolean.FALSE, "privacysecparamflex");
        } else if ("true".equals(privacyCenterEnable)) {
            this.getView().setEnable(Boolean.FALSE, "privacysecparamflex");
        }  else if (StringUtils.isEmpty(System.getProperty(tenantId + "_privacycenter.enable"))) {
            if(this.getModel() != null){
                Boolean bool = (Boolean) this.getModel().getValue("openprivacycenter");
                if (bool) {
                    this.getView().setEnable(Boolean.FALSE, "privacysecparamflex");
                }
            }
        }else{
            this.getView().setEnable(Boolean.FALSE, "privacysecparamflex");
        }
    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        // "donothing" serves only to trigger the cache clear, so changed settings are reread.
        if (afterDoOperationEventArgs.getOperateKey().equals("donothing")) {
            PrivacyEncryptService privacyEncryptService = new PrivacyEncryptService();
            privacyEncryptService.clearCache();
        }

    }
}
