// Stand-in for the host platform: BizAppServiceHelp, apps read from bos_devportal_bizapp, the cloud/app tree built from them.
package kd.bos.servicehelper.devportal;

import java.util.ArrayList;
import java.util.Arrays;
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

    /** Root node (no id), one node per cloud by number; with leafType "app" the clouds carry their apps (restricted to the ids given). */
    public static TreeNode getSubsysTree(String[] bizCloudIds, String[] bizAppIds, String industryId, String leafType,
                                         boolean isRuntime, boolean onlyVisible, boolean onlyDeployed) {
        TreeNode root = new TreeNode();
        List<TreeNode> clouds = new ArrayList<>();
        QFilter[] cloudFilter = bizCloudIds == null ? null : new QFilter[]{new QFilter("id", "in", bizCloudIds)};
        for (DynamicObject cloud : QueryServiceHelper.query(BizCloudServiceHelp.CLOUD_ENTITY, "id,name", cloudFilter, "number")) {
            TreeNode cloudNode = new TreeNode("", cloud.getString("id"), cloud.getString("name"), "cloud");
            if ("app".equals(leafType)) {
                List<TreeNode> apps = new ArrayList<>();
                QFilter appFilter = new QFilter("bizcloud", "=", cloud.getString("id"));
                if (bizAppIds != null) {
                    appFilter.and(new QFilter("id", "in", Arrays.asList(bizAppIds)));
                }
                for (DynamicObject app : QueryServiceHelper.query(APP_ENTITY, "id,name", new QFilter[]{appFilter}, "number")) {
                    apps.add(new TreeNode(cloudNode.getId(), app.getString("id"), app.getString("name"), "app"));
                }
                cloudNode.setChildren(apps);
            }
            clouds.add(cloudNode);
        }
        root.setChildren(clouds);
        return root;
    }
}
