/*
 * Ties a list of data security labels to the license check from PrivacyPluginUtil, and fills in
 * the object name column when rows are displayed. When a check result is present and reports no
 * license, bills opened from the list are forced into view status and the add and delete label
 * buttons are hidden. A null result leaves both untouched. packageData replaces the fentity_name
 * cell text with the name looked up through a QueryConfigPrivacy built on the entry's entity
 * number.
 */
package kd.bos.privacy.plugin;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DataSecurityLabelListPlugin extends AbstractListPlugin {

    private static final Log logger = LogFactory.getLog(DataSecurityLabelListPlugin.class);
    private static final String BOS_PRIVACY_PLUGIN = "bos-privacy-plugin";//多语资源文件前缀

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        LicenseCheckResult checkResult = PrivacyPluginUtil.getLicenseCheckResult();
        // A null result is treated like a licensed one, so the status changes only when the check
        // actually reports no license.
        if (checkResult != null && !checkResult.getHasLicense()) {
            //无证书时，仅可查看
            e.getParameter().setStatus(OperationStatus.VIEW);
            logger.debug("no license, only can view");
        }
        e.getParameter().getPkId();
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        LicenseCheckResult checkResult = PrivacyPluginUtil.getLicenseCheckResult();
        if (checkResult != null && !checkResult.getHasLicense()) {
            //无证书时，新增按钮设置为 不可见
            this.getView().setVisible(Boolean.FALSE, "btnaddlabel", "btndellabel");
            logger.debug("no license, button [add,delete] setVisible false ");
        }
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);

        if ("fentity_name".equals(e.getColKey())) {
            // 对象名称列按对象编码查询显示对象名称
            DynamicObject rowData = e.getRowData();
            QueryConfigPrivacy entityConfig = new QueryConfigPrivacy("fentity_name", "ffeildsentry.fentity_number", "bos_entityinfo");
            // A null array is taken to mean the entity number column is hidden, so the user gets a
            // tip and the cell keeps its raw value.
            DynamicObject[] entityInfos = PrivacyPluginUtil.getPropertyNameByPropertyId(entityConfig, rowData);
            if (null == entityInfos) {
                // 隐藏对象编码会导致对象名称查询的值为空
                this.getView().showTipNotification(ResManager.loadKDString("隐藏对象编码会导致对象名称查询的值为空，建议显示对象编码字段。",
                        "DataSecurityLabelListPlugin1", BOS_PRIVACY_PLUGIN));
                return;
            }
            // Only a non-blank name on the first match replaces the cell text; an empty array or a
            // blank name leaves the original value.
            if (entityInfos != null && entityInfos.length > 0 && entityInfos[0] != null && StringUtils.isNotBlank(entityInfos[0].getString("name"))) {
                e.setFormatValue(entityInfos[0].getString("name"));
            }
        }

    }

}
