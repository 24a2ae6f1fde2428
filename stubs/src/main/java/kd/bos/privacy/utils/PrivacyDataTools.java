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
    static final String TASK_COLUMNS = "fid,ftask_type,ftask_status,ftable_name,ffield_name,fpytable_name,"
            + "foldencrypt_type,fpkname,fentity_number,ferrorlogs";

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
            task.setTaskId(rs.getLong("fid"));
            task.setTaskStatus(Integer.parseInt(rs.getString("ftask_status").trim()));
            task.setTableName(rs.getString("ftable_name"));
            task.setFieldName(rs.getString("ffield_name"));
            task.setPyTableName(rs.getString("fpytable_name"));
            task.setOldEncryptType(rs.getString("foldencrypt_type"));
            task.setPkName(rs.getString("fpkname"));
            task.setEntityNumber(rs.getString("fentity_number"));
            task.setErrorlogs(rs.getString("ferrorlogs"));
            tasks.add(task);
        }
        return tasks;
    }
}
