// Stand-in for the host platform: reads privacy tasks back from t_privacy_task.
package kd.bos.privacy.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.privacy.task.BaseTask;
import kd.bos.privacy.task.DecodeTask;
import kd.bos.privacy.task.EncodeTask;
import kd.bos.privacy.task.ExchangeTask;

public class PrivacyDataTools {
    static final String TASK_COLUMNS = "fid,ftask_type,ftask_status,ftable_name,ffield_name,ffield_type,fpytable_name,"
            + "foldencrypt_type,fdbrouter,fpkname,fpktype,fpkvalue,forderby,forderby_value,fentity_number,fislocale,"
            + "fiscommonlang,ffieldIdent,fversion,fcreate_date,ferrorlogs";

    public static BaseTask getTaskByPrimaryKey(Long id) {
        List<BaseTask> tasks = DB.query(DBRoute.of("sys"), "SELECT " + TASK_COLUMNS + " FROM t_privacy_task WHERE fid = ?",
                new Object[] {id}, PrivacyDataTools::readTasks);
        return tasks.isEmpty() ? null : tasks.get(0);
    }

    public static String buildErrorInfo(Throwable e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer, true));
        return writer.toString();
    }

    static List<BaseTask> readTasks(ResultSet rs) throws SQLException {
        List<BaseTask> tasks = new java.util.ArrayList<>();
        while (rs.next()) {
            BaseTask task;
            int type = rs.getInt("ftask_type");
            if (type == 1) {
                task = new EncodeTask();
            } else if (type == 2) {
                task = new DecodeTask();
            } else if (type == 3) {
                task = new ExchangeTask();
            } else {
                continue;
            }
            task.setTaskType(type);
            task.setTaskId(rs.getLong("fid"));
            task.setTaskStatus(Integer.parseInt(rs.getString("ftask_status").trim()));
            task.setTableName(rs.getString("ftable_name"));
            task.setFieldName(rs.getString("ffield_name"));
            task.setFieldType(rs.getInt("ffield_type"));
            task.setPyTableName(rs.getString("fpytable_name"));
            task.setOldEncryptType(rs.getString("foldencrypt_type"));
            task.setDbRouter(rs.getString("fdbrouter"));
            task.setPkName(rs.getString("fpkname"));
            task.setPkType(rs.getInt("fpktype"));
            task.setPkValue(rs.getString("fpkvalue"));
            task.setOrderBy(rs.getString("forderby"));
            task.setOrderByValue(rs.getString("forderby_value"));
            task.setEntityNumber(rs.getString("fentity_number"));
            task.setIsLocale(rs.getString("fislocale"));
            task.setIsCommonLang(rs.getString("fiscommonlang"));
            task.setFieldIdent(rs.getString("ffieldIdent"));
            task.setVersion(rs.getInt("fversion"));
            task.setCreateDate(rs.getTimestamp("fcreate_date"));
            task.setErrorlogs(rs.getString("ferrorlogs"));
            tasks.add(task);
        }
        return tasks;
    }
}
