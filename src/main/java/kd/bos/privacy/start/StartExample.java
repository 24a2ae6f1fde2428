/*
 * The start example: plays the host's part for the file-security parameter form. It switches the
 * tenant's privacy center on, opens the form through the stand-in form host, delivers the user's
 * "donothing" operation (which clears the encryption service cache) and prints what the view shows:
 * the checkbox set from the switch and the parameter panel locked.
 */
package kd.bos.privacy.start;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormHost;

public class StartExample {
    public static void main(String[] args) {
        System.setProperty(RequestContext.get().getTenantId() + "_privacycenter.enable", "true");

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("privacy_filesecurityparam");
        IFormView view = FormHost.open(parameter);
        FormHost.invokeOperation(view, "donothing");
        System.out.println(FormHost.print(view));
    }
}
