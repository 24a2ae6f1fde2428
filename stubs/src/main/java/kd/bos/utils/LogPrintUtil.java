// Stand-in for the host platform: writes a security audit record to the application log.
package kd.bos.utils;

import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ServiceFactory;

public class LogPrintUtil {
    private static final Log LOG = LogFactory.getLog(LogPrintUtil.class);

    public static void writeLog(SecurityTypeEnum type, AppLogInfo logInfo) {
        LOG.warn("security audit {}: {}", type, logInfo.getOpDescription());
        ServiceFactory.getService(ILogService.class).addLog(logInfo);
    }
}
