// Stand-in for the host platform: PortalMainFormServiceHelper, the form numbers of the two portal main pages.
package kd.bos.servicehelper.portal;

public class PortalMainFormServiceHelper {
    public static final String OLD_PORTAL_FORM = "bos_portal_main_old";
    public static final String NEW_PORTAL_FORM = "bos_portal_main_new";

    public static String getOldPortalForm() {
        return OLD_PORTAL_FORM;
    }

    public static String getNewPortalForm() {
        return NEW_PORTAL_FORM;
    }
}
