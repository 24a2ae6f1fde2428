// Stand-in for the host platform: stores application log records as rows of t_log_app.
package kd.bos.log.service;

import java.sql.Timestamp;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;

public class LocalLogService implements ILogService {
    private static final String INSERT = "INSERT INTO t_log_app(fid,fuserid,forgid,fbizappid,fbizobjid,foptime,fclienttype,"
            + "fclientip,fopname,fopdescription) VALUES(?,?,?,?,?,?,?,?,?,?)";

    @Override
    public void addLog(AppLogInfo log) {
        Timestamp opTime = log.getOpTime() == null ? null : new Timestamp(log.getOpTime().getTime());
        DB.update(DBRoute.of("log"), INSERT, new Object[] {DB.genLongId("t_log_app"), log.getUserID(), log.getOrgID(),
                log.getBizAppID(), log.getBizObjID(), opTime, log.getClientType(), log.getClientIP(), log.getOpName(),
                log.getOpDescription()});
    }
}
