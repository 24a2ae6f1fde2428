// Stand-in for the host platform: the privacy center service; its global control is the stored privacy_global_control record.
package kd.bos.dataentity.privacy;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PrivacyCenterUtils {
    private static final PrivacyCenterService SERVICE = new PrivacyCenterService();

    public static PrivacyCenterService getService() {
        return SERVICE;
    }

    public static class PrivacyCenterService {
        private final GlobalControl globalControl = new GlobalControl();

        public GlobalControl getGlobalControl() {
            return globalControl;
        }
    }

    public static class GlobalControl {
        public DynamicObject getGlobalControl() {
            return BusinessDataServiceHelper.loadSingleFromCache("privacy_global_control", new QFilter[0]);
        }
    }
}
