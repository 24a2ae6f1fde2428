// Stand-in for the host platform: builds, stores and loads privacy tasks (t_privacy_task) from a scheme's encryption rows (t_privacy_scheme_encrypt).
package kd.bos.privacy.utils;

import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.privacy.task.BaseTask;

public class PrivacyTaskUtils {
    private static final Log log = LogFactory.getLog(PrivacyTaskUtils.class);
    private static final DBRoute SYS = DBRoute.of("sys");

    public static List<BaseTask> getAllTaskDataByTaskId(List<Long> taskIds, List<String> taskStatus) {
        if (taskIds.isEmpty() || taskStatus.isEmpty()) {
            return new ArrayList<>();
        }
        List<Object> params = new ArrayList<>(taskIds);
        params.addAll(taskStatus);
        String sql = "SELECT " + PrivacyDataTools.TASK_COLUMNS + " FROM t_privacy_task WHERE fid IN (" + marks(taskIds.size())
                + ") AND ftask_status IN (" + marks(taskStatus.size()) + ") ORDER BY fid";
        return DB.query(SYS, sql, params.toArray(), PrivacyDataTools::readTasks);
    }

    /** Marks the tasks as started (status 1) by this instance. */
    public static void updatePrivacyTaskStatus(List<Long> taskIds) {
        List<Object[]> params = new ArrayList<>(taskIds.size());
        for (Long taskId : taskIds) {
            params.add(new Object[] {"1", DLock.getInstanceId(), taskId});
        }
        if (!params.isEmpty()) {
            DB.executeBatch(SYS, "UPDATE t_privacy_task SET ftask_status = ?, finstanceid = ? WHERE fid = ?", params);
        }
    }

    /** The stored encryption row of each table column in encryptList, this scheme's row first, keyed by buildEncryptConstaintKey. */
    public static Map<String, Map<String, Object>> queryAllEncryptData(Long schemeId, DynamicObjectCollection encryptList) {
        Map<String, Map<String, Object>> result = new HashMap<>();
        String sql = "SELECT fid, fencrypt_table_name, fencrypt_field_name, fencrypt_algorithm, fencrypt_status "
                + "FROM t_privacy_scheme_encrypt WHERE fencrypt_table_name = ? AND fencrypt_field_name = ? "
                + "AND fencrypt_algorithm IS NOT NULL ORDER BY CASE WHEN fid = ? THEN 0 ELSE 1 END, fid";
        for (DynamicObject row : encryptList) {
            String table = row.getString("fencrypt_table_name");
            String field = row.getString("fencrypt_field_name");
            String key = buildEncryptConstaintKey(table, field);
            if (result.containsKey(key)) {
                continue;
            }
            Map<String, Object> stored = DB.query(SYS, sql, new Object[] {table, field, schemeId}, rs -> {
                if (!rs.next()) {
                    return null;
                }
                Map<String, Object> values = new HashMap<>();
                values.put("fid", rs.getLong("fid"));
                values.put("fencrypt_table_name", rs.getString("fencrypt_table_name"));
                values.put("fencrypt_field_name", rs.getString("fencrypt_field_name"));
                values.put("fencrypt_algorithm", rs.getString("fencrypt_algorithm"));
                values.put("fencrypt_status", rs.getString("fencrypt_status"));
                return values;
            });
            if (stored != null) {
                result.put(key, stored);
            }
        }
        return result;
    }

    public static String buildEncryptConstaintKey(String tableName, String fieldName) {
        return String.valueOf(tableName).toLowerCase() + "." + String.valueOf(fieldName).toLowerCase();
    }

    /** One t_privacy_task row: [0] fid, [13] fentity_number, [21] ffieldIdent (see BaseTask's column order). */
    public static SqlParameter[] buildSqlParameter(Long schemeId, DynamicObject newObj, int taskType, String oldEncryptType) {
        String table = newObj.getString("fencrypt_table_name");
        String field = newObj.getString("fencrypt_field_name");
        String fieldTypeText = newObj.getString("fencrypt_field_type");
        int fieldType = fieldTypeText != null && fieldTypeText.trim().matches("\\d+") ? Integer.parseInt(fieldTypeText.trim()) : 0;
        Object[] pk = primaryKey(table);
        SqlParameter[] p = new SqlParameter[22];
        p[0] = new SqlParameter(":fid", Types.BIGINT, DB.genLongId("t_privacy_task"));
        p[1] = new SqlParameter(":fschemeid", Types.BIGINT, schemeId);
        p[2] = new SqlParameter(":ftask_type", Types.VARCHAR, String.valueOf(taskType));
        p[3] = new SqlParameter(":ftask_status", Types.VARCHAR, "0");
        p[4] = new SqlParameter(":ftable_name", Types.VARCHAR, table);
        p[5] = new SqlParameter(":ffield_name", Types.VARCHAR, field);
        p[6] = new SqlParameter(":ffield_type", Types.INTEGER, fieldType);
        p[7] = new SqlParameter(":fpytable_name", Types.VARCHAR, table);
        p[8] = new SqlParameter(":foldencrypt_type", Types.VARCHAR, oldEncryptType);
        p[9] = new SqlParameter(":fdbrouter", Types.VARCHAR, newObj.getString("approute"));
        p[10] = new SqlParameter(":fpkname", Types.VARCHAR, pk[0]);
        p[11] = new SqlParameter(":fpktype", Types.INTEGER, pk[1]);
        p[12] = new SqlParameter(":forderby", Types.VARCHAR, pk[0]);
        p[13] = new SqlParameter(":fentity_number", Types.VARCHAR, newObj.getString("fencrypt_entity_number"));
        p[14] = new SqlParameter(":fislocale", Types.VARCHAR, fieldType == 1112 ? "TRUE" : "FALSE");
        p[15] = new SqlParameter(":fiscommonlang", Types.VARCHAR, "FALSE");
        p[16] = new SqlParameter(":forderby_value", Types.VARCHAR, " ");
        p[17] = new SqlParameter(":fpkvalue", Types.VARCHAR, " ");
        p[18] = new SqlParameter(":fversion", Types.INTEGER, 0);
        p[19] = new SqlParameter(":fcreate_date", Types.TIMESTAMP, new Timestamp(System.currentTimeMillis()));
        p[20] = new SqlParameter(":finstanceid", Types.VARCHAR, " ");
        p[21] = new SqlParameter(":ffieldIdent", Types.VARCHAR, newObj.getString("fencrypt_field_ident"));
        return p;
    }

    public static void printTaskLog(SqlParameter[] parameter, int taskType) {
        log.info(String.format("privacy task %s: type %s, %s.%s of %s, old algorithm %s", parameter[0].getValue(), taskType,
                parameter[4].getValue(), parameter[5].getValue(), parameter[13].getValue(), parameter[8].getValue()));
    }

    /** One physical column keeps one algorithm: every scheme's row of a changed column takes the new algorithm. */
    public static void updateEncryptAlgorithmField(DynamicObjectCollection changeData) {
        List<Object[]> params = new ArrayList<>(changeData.size());
        for (DynamicObject row : changeData) {
            params.add(new Object[] {row.getString("fencrypt_algorithm"), row.getString("fencrypt_table_name"),
                    row.getString("fencrypt_field_name")});
        }
        if (!params.isEmpty()) {
            DB.executeBatch(SYS, "UPDATE t_privacy_scheme_encrypt SET fencrypt_algorithm = ? WHERE fencrypt_table_name = ? "
                    + "AND fencrypt_field_name = ?", params);
        }
    }

    public static void buildPrivacyTable(Set<String> entityNumbers) {
        // The stand-in keeps cipher text in the business column itself (fpytable_name = ftable_name), so there is no
        // separate privacy table to create for these entities.
    }

    /** [primary key column, java.sql.Types code] of a table, or [" ", 0] when it has none. */
    private static Object[] primaryKey(String table) {
        String sql = "SELECT k.COLUMN_NAME, c.DATA_TYPE FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS t "
                + "JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE k ON k.CONSTRAINT_NAME = t.CONSTRAINT_NAME AND k.TABLE_SCHEMA = t.TABLE_SCHEMA "
                + "JOIN INFORMATION_SCHEMA.COLUMNS c ON c.TABLE_SCHEMA = k.TABLE_SCHEMA AND c.TABLE_NAME = k.TABLE_NAME "
                + "AND c.COLUMN_NAME = k.COLUMN_NAME WHERE t.CONSTRAINT_TYPE = 'PRIMARY KEY' AND UPPER(t.TABLE_NAME) = UPPER(?)";
        return DB.query(SYS, sql, new Object[] {table}, rs -> {
            if (!rs.next()) {
                return new Object[] {" ", 0};
            }
            String type = rs.getString(2);
            int sqlType = "BIGINT".equals(type) ? Types.BIGINT : "INTEGER".equals(type) ? Types.INTEGER : Types.VARCHAR;
            return new Object[] {rs.getString(1).toLowerCase(), sqlType};
        });
    }

    private static String marks(int count) {
        StringBuilder marks = new StringBuilder("?");
        for (int i = 1; i < count; i++) {
            marks.append(",?");
        }
        return marks.toString();
    }
}
