/*
 * Checks the current user's permission on an entity. When the permission is missing, it builds a
 * localized refusal message, writes an over-permission security log and shows the message on the
 * form. A failed check in checkPermission calls getPermForbidMessage. That method looks up the
 * entity's display name, picks the message text by permission item id, and hands an AppLogInfo
 * from buildLogInfo to LogPrintUtil. User, org, client and IP values all come from the current
 * RequestContext.
 */
package kd.bos.privacy.plugin;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.log.api.AppLogInfo;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.utils.LogPrintUtil;
import kd.bos.utils.SecurityTypeEnum;

/**
 * 隐私中心权限拦截处理与权限校验通用方法
 *
 *
 */
public class PrivacyPermItemUtils {
    private static final String BOS_PRIVACY_PLUGIN = "bos-privacy-plugin";

    /**
     * 校验是否含有权限
     */
    public static boolean checkPermission(String entityNum, String permItemId, IFormView view) {
        long userId = RequestContext.get().getCurrUserId();
        // Org id 0 and a null third argument are passed, so the check rests on the user, entity
        // number and permission item. Only a result of 1 counts as granted.
        int check = PermissionServiceHelper.checkPermission(userId, 0L, null,
            entityNum, permItemId);
        if (check != 1) {
            // The null bizAppId is carried through into the security log record.
            String message = getPermForbidMessage(permItemId, entityNum, null);
            view.showErrorNotification(message);
            return false;
        }
        return true;
    }

    /**
     * 构建/获取没有权限的错误日志
     */
    public static String getPermForbidMessage(String permItem, String entityNum, String bizAppId) {
        String permForbid = "";
        String opName = "";
        // The entity number is used as the form name whenever the entity type has no display name.
        String formName = entityNum;
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
        LocaleString entityName = dataEntityType.getDisplayName();
        if (entityName != null) {
            formName = entityName.toString();
        }
        // Each of the four recognized permission item ids selects a matching refusal text and
        // operation name from the resource bundle. Any other id leaves both strings empty, so an
        // empty message is logged and returned.
        if ("47156aff000000ac".equals(permItem)) {
            permForbid = String.format(ResManager.loadKDString("无“%1$s”的“新增”权限，请联系管理员。",
                "PrivacyPermItemUtils_0", BOS_PRIVACY_PLUGIN, new Object[0]), formName);
            opName = ResManager.loadKDString("新增", "PrivacyPermItemUtils_4", BOS_PRIVACY_PLUGIN, new Object[0]);
        } else if ("4715a0df000000ac".equals(permItem)) {
            permForbid = String.format(ResManager.loadKDString("无“%1$s”的“修改”权限，请联系管理员。",
                "PrivacyPermItemUtils_1", BOS_PRIVACY_PLUGIN, new Object[0]), formName);
            opName = ResManager.loadKDString("修改", "PrivacyPermItemUtils_5", BOS_PRIVACY_PLUGIN, new Object[0]);
        } else if ("4715e1f1000000ac".equals(permItem)) {
            permForbid = String.format(ResManager.loadKDString("无“%1$s”的“刪除”权限，请联系管理员。",
                "PrivacyPermItemUtils_2", BOS_PRIVACY_PLUGIN, new Object[0]), formName);
            opName = ResManager.loadKDString("刪除", "PrivacyPermItemUtils_6", BOS_PRIVACY_PLUGIN, new Object[0]);
        } else if ("47150e89000000ac".equals(permItem)) {
            permForbid = String.format(ResManager.loadKDString("无“%1$s”的“查询”权限，请联系管理员。",
                "PrivacyPermItemUtils_3", BOS_PRIVACY_PLUGIN, new Object[0]), formName);
            opName = ResManager.loadKDString("查询", "PrivacyPermItemUtils_7", BOS_PRIVACY_PLUGIN, new Object[0]);
        }
        // The security log is written on every call, not only when called from checkPermission.
        // Passing orgId 0 makes buildLogInfo use the request's org.
        LogPrintUtil.writeLog(SecurityTypeEnum.OVERPERMISSION,
            buildLogInfo(permForbid, 0L, bizAppId, entityNum, opName));
        return permForbid;
    }

    /**
     * 生成日志信息
     */
    public static AppLogInfo buildLogInfo(String msg, Long orgId, String bizAppId, String entityId, String opName) {
        AppLogInfo logInfo = new AppLogInfo();
        logInfo.setUserID(Long.valueOf(RequestContext.get().getUserId()));
        logInfo.setBizAppID(bizAppId);
        logInfo.setBizObjID(entityId);
        // Null or 0 means no explicit org. For example, buildLogInfo(msg, 0L, ...) records
        // RequestContext's org id, while any other value is recorded as given.
        if (orgId == null || Long.compare(0L, orgId) == 0) {
            logInfo.setOrgID(RequestContext.get().getOrgId());
        } else {
            logInfo.setOrgID(orgId);
        }
        TimeService timeService = new TimeService();
        // The operation time is taken from TimeService, created fresh on each call.
        logInfo.setOpTime(timeService.getCurrentSystemTime());
        logInfo.setClientType(RequestContext.get().getClient());
        logInfo.setClientIP(RequestContext.get().getLoginIP());
        logInfo.setOpName(opName);
        logInfo.setOpDescription(msg);
        return logInfo;
    }
}
