// Stand-in for the host platform: BizCloudServiceHelp, clouds read from bos_devportal_bizcloud.
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BizCloudServiceHelp {
    public static final String CLOUD_ENTITY = "bos_devportal_bizcloud";

    public static DynamicObject getBizCloudByID(String cloudId) {
        return cloudId == null ? null : BusinessDataServiceHelper.loadSingleFromCache(cloudId, CLOUD_ENTITY);
    }

    /** The cloud the app belongs to (its "bizcloud"), or null. */
    public static DynamicObject getBizCloudByAppID(String appId) {
        DynamicObject app = BizAppServiceHelp.getBizAppByID(appId);
        if (app == null) {
            return null;
        }
        Object cloud = app.get("bizcloud");
        if (cloud instanceof DynamicObject) {
            return (DynamicObject) cloud;
        }
        return cloud == null ? null : getBizCloudByID(cloud.toString());
    }
}
