// Stand-in for the host platform: form configurations read from the form metadata.
package kd.bos.form;

import kd.bos.mvc.form.FormMeta;

public class FormMetadataCache {
    public static FormConfig getFormConfig(String formId) {
        return FormMeta.get(formId).toFormConfig();
    }

    public static FormConfig getListFormConfig(String entityNumber) {
        return FormMeta.get(entityNumber).toListFormConfig();
    }
}
