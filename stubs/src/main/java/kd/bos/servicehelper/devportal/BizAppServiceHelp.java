// Stand-in for the host platform: BizAppServiceHelp, apps read from bos_devportal_bizapp, the cloud tree.
package kd.bos.servicehelper.devportal;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.OrmEngine;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizAppServiceHelp {
    public static final String APP_ENTITY = "bos_devportal_bizapp";

    /** Every app as a flat row of all its fields. */
    public static DynamicObjectCollection getAllBizApps() {
        return QueryServiceHelper.query(APP_ENTITY, OrmEngine.allFields(APP_ENTITY), null, "id");
    }

    public static DynamicObject getBizAppByID(String appId) {
        return appId == null ? null : BusinessDataServiceHelper.loadSingleFromCache(appId, APP_ENTITY);
    }

    /** Root node (no id), one node per cloud by number. */
    public static TreeNode getSubsysTree(String[] bizCloudIds, String[] bizAppIds, String industryId, String leafType,
                                         boolean isRuntime, boolean onlyVisible, boolean onlyDeployed) {
        TreeNode root = new TreeNode();
        List<TreeNode> clouds = new ArrayList<>();
        QFilter[] cloudFilter = bizCloudIds == null ? null : new QFilter[]{new QFilter("id", "in", bizCloudIds)};
        for (DynamicObject cloud : QueryServiceHelper.query(BizCloudServiceHelp.CLOUD_ENTITY, "id,name", cloudFilter, "number")) {
            clouds.add(new TreeNode("", cloud.getString("id"), cloud.getString("name"), "cloud"));
        }
        root.setChildren(clouds);
        return root;
    }
}
