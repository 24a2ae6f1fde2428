// Stand-in for the host platform: runs one privacy task: rewrites its column row by row, then ends it with status 3, or 4 and its error log.
package kd.bos.privacy.task;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.Savepoint;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.privacy.service.PrivacyEncryptService;

public class TaskExecute implements Runnable {
    private static final DBRoute SYS = DBRoute.of("sys");
    private final BaseTask task;

    public TaskExecute(BaseTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        try (TXHandle tx = TX.required()) {
            DB.update(SYS, "UPDATE t_privacy_task SET ftask_status = ?, finstanceid = ?, fstart_date = ? WHERE fid = ?",
                    new Object[] {"2", DLock.getInstanceId(), now(), task.getTaskId()});
            Connection connection = TX.currentConnection();
            Savepoint savepoint = connection.setSavepoint();
            try {
                Object lastPk = rewriteColumn();
                DB.update(SYS, "UPDATE t_privacy_task SET ftask_status = ?, fend_date = ?, fpkvalue = ?, forderby_value = ?, "
                        + "ferrorlogs = ? WHERE fid = ?", new Object[] {"3", now(), text(lastPk), text(lastPk), " ", task.getTaskId()});
                DB.update(SYS, "UPDATE t_privacy_scheme_encrypt SET fencrypt_status = ? WHERE fencrypt_table_name = ? "
                        + "AND fencrypt_field_name = ?", new Object[] {"1", task.getTableName(), task.getFieldName()});
                task.setTaskStatus(3);
            } catch (Exception e) {
                connection.rollback(savepoint);
                String log = stackTrace(e);
                DB.update(SYS, "UPDATE t_privacy_task SET ftask_status = ?, fend_date = ?, ferrorlogs = ? WHERE fid = ?",
                        new Object[] {"4", now(), log, task.getTaskId()});
                task.setTaskStatus(4);
                task.setErrorlogs(log);
            }
        } catch (java.sql.SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Rewrites every non-blank cell of the task's column; returns the last primary key handled. */
    private Object rewriteColumn() {
        String pk = task.getPkName();
        if (pk == null || pk.trim().isEmpty()) {
            throw new IllegalStateException("table " + task.getTableName() + " has no primary key");
        }
        String newEncryptType = DB.query(SYS, "SELECT fencrypt_algorithm FROM t_privacy_scheme_encrypt WHERE "
                + "fencrypt_table_name = ? AND fencrypt_field_name = ?", new Object[] {task.getTableName(), task.getFieldName()},
                rs -> rs.next() ? rs.getString(1) : null);
        String select = "SELECT " + pk + ", " + task.getFieldName() + " FROM " + task.getTableName() + " ORDER BY " + pk;
        List<Object[]> rows = DB.query(SYS, select, rs -> {
            List<Object[]> list = new ArrayList<>();
            while (rs.next()) {
                list.add(new Object[] {rs.getObject(1), rs.getString(2)});
            }
            return list;
        });
        PrivacyEncryptService service = new PrivacyEncryptService();
        List<Object[]> updates = new ArrayList<>(rows.size());
        Object lastPk = null;
        for (Object[] row : rows) {
            String value = (String) row[1];
            if (value != null && !value.trim().isEmpty()) {
                updates.add(new Object[] {task.convert(service, value, newEncryptType), row[0]});
            }
            lastPk = row[0];
        }
        if (!updates.isEmpty()) {
            DB.executeBatch(SYS, "UPDATE " + task.getTableName() + " SET " + task.getFieldName() + " = ? WHERE " + pk + " = ?",
                    updates);
        }
        return lastPk;
    }

    private static Timestamp now() {
        return new Timestamp(System.currentTimeMillis());
    }

    private static String text(Object value) {
        return value == null ? " " : value.toString();
    }

    private static String stackTrace(Throwable e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer, true));
        return writer.toString();
    }
}
