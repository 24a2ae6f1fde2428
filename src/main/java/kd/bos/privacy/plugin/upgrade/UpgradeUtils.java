/*
 * Helpers shared by the privacy upgrade page and job. addOpLog writes one operation log record of
 * the current user: the form or entity it concerns, the operation key, and the description followed
 * by its detail (a plan id or a JSON detail).
 */
package kd.bos.privacy.plugin.upgrade;

import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.privacy.plugin.PrivacyPermItemUtils;
import kd.bos.service.ServiceFactory;

class UpgradeUtils {
    private UpgradeUtils() {
    }

    static void addOpLog(String formId, String opKey, String description, String detail) {
        AppLogInfo logInfo = PrivacyPermItemUtils.buildLogInfo(description + ": " + detail, 0L, "privacy", formId, opKey);
        ServiceFactory.getService(ILogService.class).addLog(logInfo);
    }
}
