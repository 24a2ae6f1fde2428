/*
 * Helpers shared by the privacy upgrade page and job. addOpLog writes one operation log record of
 * the current user: the form or entity it concerns, the operation key, and the description followed
 * by its detail (a plan id or a JSON detail).
 */
package kd.bos.privacy.plugin.upgrade;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.service.ServiceFactory;

class UpgradeUtils {
    private UpgradeUtils() {
    }

    static void addOpLog(String formId, String opKey, String description, String detail) {
        RequestContext rc = RequestContext.get();
        AppLogInfo logInfo = new AppLogInfo();
        logInfo.setUserID(rc.getCurrUserId());
        logInfo.setOrgID(rc.getOrgId());
        logInfo.setBizAppID("privacy");
        logInfo.setBizObjID(formId);
        logInfo.setOpTime(new Date());
        logInfo.setClientType(rc.getClient());
        logInfo.setClientIP(rc.getLoginIP());
        logInfo.setOpName(opKey);
        logInfo.setOpDescription(description + ": " + detail);
        ServiceFactory.getService(ILogService.class).addLog(logInfo);
    }
}
