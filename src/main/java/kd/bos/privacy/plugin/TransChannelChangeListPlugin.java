/*
 * Adds list-page behaviour for transfer channel definitions. Clicking the new button first checks
 * the current user's add permission. A denied user gets an over-permission audit entry and an
 * error. A permitted user gets the channel form as a modal, with our site location passed in, and
 * the list refreshes when that modal closes. Importing data and successfully deleting rows both
 * trigger a "pipeline" rebuild through CosmicCorossTransferHelper.
 */
package kd.bos.privacy.plugin;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.log.api.AppLogInfo;
import kd.bos.mvc.list.ListView;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.coross.CosmicCorossTransferHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.utils.LogPrintUtil;
import kd.bos.utils.SecurityTypeEnum;

/**
 * @description: 通道定义插件
 **/
public class TransChannelChangeListPlugin extends AbstractListPlugin {

    /**
     * Used both as the form id of the modal and as the entity key for the permission check.
     */
    private static final String PRIVACY_TRANSCHANNEL = "privacy_transchannel";
    /**
     * Action id tagged on the modal's close callback, which closedCallBack matches to tell this
     * modal's close apart from others.
     */
    private static final String ADD_NEW_TRANSCHANNEL = "add_new_transchannel";
    /**
     * Custom parameter key under which the site location is handed to the opened form.
     */
    private static final String SENDER = "sender";
    private static final String BTN_ADDNEW = "bar_new";
    private static final String BTN_IMPORTDATA = "bar_importdata";
    private static final String BOS_PRIVACY_PLUGIN = "bos-privacy-plugin";

    /**
     * Handles the toolbar buttons: the new button is replaced by a custom, permission-checked
     * modal, and import triggers a rebuild.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // 获取事件ItemKey
        String key = evt.getItemKey();
        switch (key) {
            case BTN_ADDNEW:
                // 显示通道定维护界面
                showAddForm();
                // Cancelling stops the platform's default new action, so only the custom modal
                // opens.
                evt.setCancel(true);
                break;
            // The event is not cancelled here, so the import still proceeds after the rebuild
            // call.
            case BTN_IMPORTDATA:
                // 数据重建
                CosmicCorossTransferHelper.rebuild("pipeline");
                break;
            default:
                break;
        }
    }

    /**
     * 显示高级新增界面
     */
    private void showAddForm() {
        // 权限校验
        long userId = RequestContext.get().getCurrUserId();
        // The check runs with org id 0 and a null app id; only a result of 1 counts as granted,
        // and any other value takes the denial branch.
        int flag = PermissionServiceHelper
            .checkPermission(userId, 0L, null, PRIVACY_TRANSCHANNEL, "47156aff000000ac");
        if (flag != 1) {
            // Called for its side effect of writing the over-permission audit log; the
            // notification text comes from a separate resource key.
            getPermForbidMessage("47156aff000000ac", "privacy_transchannel", null);
            getView().showErrorNotification(ResManager
                .loadKDString("无“通道定义”的“新增”权限，请联系管理员。", "TransChannelChangeListPlugin_2",
                    BOS_PRIVACY_PLUGIN));
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(PRIVACY_TRANSCHANNEL);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // Our site location comes from CosmicCorossTransferHelper and is handed to the form rather
        // than being entered there.
        String sysLocation = CosmicCorossTransferHelper.getSysLocation();
        // 将“我方站点”传递给界面插件
        parameter.setCustomParam(SENDER, sysLocation);
        // Without this callback, closedCallBack would never fire for this modal and the list would
        // not show the new channel.
        CloseCallBack callBack = new CloseCallBack(this, ADD_NEW_TRANSCHANNEL);
        parameter.setCloseCallBack(callBack);
        getView().showForm(parameter);
    }

    /**
     * 获取无权限消息，并记录越权日志
     */
    private static String getPermForbidMessage(String permItemId, String permItemName, String appId) {
        String permForbid = "";
        String opName = "";
        // The only recognised permission item id; the message is formatted with the entity key,
        // not a display name.
        if ("47156aff000000ac".equals(permItemId)) {
            permForbid = String.format(ResManager
                .loadKDString("无“%1$s”的“新增”权限，请联系管理员。",
                    "TransChannelChangeListPlugin_0", BOS_PRIVACY_PLUGIN), PRIVACY_TRANSCHANNEL);
            opName = ResManager.loadKDString("新增", "TransChannelChangeListPlugin_1",
                BOS_PRIVACY_PLUGIN);
        }
        // 记录日志
        LogPrintUtil
            .writeLog(SecurityTypeEnum.OVERPERMISSION, buildLogInfo(permForbid, 0L, appId, permItemName, opName));
        return permForbid;
    }

    /**
     * 构造审计日志
     *
     * @param msg        日志信息
     * @param orgId      组织ID
     * @param bizAppId   业务应用ID
     * @param entityId   实体ID
     * @param methodName 操作类型
     */
    private static AppLogInfo buildLogInfo(String msg, Long orgId, String bizAppId, String entityId, String methodName) {
        // Fills an audit record from the current request context: user, org, client type, login IP
        // and the current system time.
        AppLogInfo logInfo = new AppLogInfo();
        logInfo.setUserID(Long.valueOf(RequestContext.get().getUserId()));
        logInfo.setBizAppID(bizAppId);
        logInfo.setBizObjID(entityId);
        // A null or zero orgId falls back to the request's org; this class always passes 0L, so
        // the request org is always used.
        if (orgId == null || Long.compare(0L, orgId) == 0) {
            logInfo.setOrgID(RequestContext.get().getOrgId());
        } else {
            logInfo.setOrgID(orgId);
        }
        TimeService timeService = new TimeService();
        logInfo.setOpTime(timeService.getCurrentSystemTime());
        logInfo.setClientType(RequestContext.get().getClient());
        logInfo.setClientIP(RequestContext.get().getLoginIP());
        logInfo.setOpName(methodName);
        logInfo.setOpDescription(msg);
        return logInfo;
    }

    /**
     * Only a successful "delete" triggers the rebuild, so failed deletes leave the pipeline data
     * as it is.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        // 删除操作,成功后重建
        if (eventArgs.getOperateKey().equals("delete") && eventArgs.getOperationResult()
            .isSuccess()) {
            // 数据重建
            CosmicCorossTransferHelper.rebuild("pipeline");
        }
    }

    /**
     * Refreshes the list only when the closed form was opened with ADD_NEW_TRANSCHANNEL, so other
     * callbacks are ignored.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // 获取代码载入CloseCallBack时指定的actionId
        String actionId = e.getActionId();

        // 通过判断actionId，确定是通道定义维护界面返回的事件
        if (ADD_NEW_TRANSCHANNEL.equals(actionId)) {
            // 刷新下当前列表界面
            ((ListView) this.getView()).refresh();
        }
    }

}
