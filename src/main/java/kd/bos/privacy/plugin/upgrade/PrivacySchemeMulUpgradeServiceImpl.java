/*
 * Fills the zh_CN localized rows for the description column of two privacy tables during an
 * upgrade. afterExecuteSqlWithResult calls repairData, which runs innerRepairData once per main
 * table, each in its own new transaction, then returns the text gathered in resultLog as the
 * upgrade log. Migrator does the work for one table: it reads the id and listed columns from the
 * main table and the existing zh_CN rows from the localized table keyed by that id. Ids that
 * already have a localized row are updated by fpkid, the rest get new rows, and both kinds of
 * write run in batches of batchSize.
 */
package kd.bos.privacy.plugin.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class PrivacySchemeMulUpgradeServiceImpl implements IUpgradeService {
    private static final Log log = LogFactory.getLog(PrivacySchemeMulUpgradeServiceImpl.class);

    /**
     * Instance state shared by both table runs and never cleared, so calling
     * afterExecuteSqlWithResult again on the same instance returns the earlier lines as well.
     */
    private StringBuilder resultLog = new StringBuilder();

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        repairData(dbKey);
        result.setLog(resultLog.toString());
        return result;
    }

    private void repairData(String dbKey) {
        // If the first table throws, the exception leaves repairData and the second table is never
        // processed.
        innerRepairData(DBRoute.of(dbKey), "T_PRIVACY_SCHEME_CONFIG", "T_PRIVACY_SCHEME_CONFIG_L", "fid", new String[]{"fscheme_desc"});
        innerRepairData(DBRoute.of(dbKey), "T_PRIVACY_CONFIG_TPL", "T_PRIVACY_CONFIG_TPL_L", "fid", new String[]{"fscheme_desc"});

    }

    private void innerRepairData(DBRoute dbRoute, String table, String lTable, String tablePk, String[] columns) {
        // requiresNew gives each table its own transaction, so the work on one table is committed
        // or rolled back apart from the other.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                resultLog.append("repair data begin ").append(table).append("\n");
                Migrator migrator = new Migrator(dbRoute, table, lTable, tablePk, columns);
                migrator.execute();
                resultLog.append("repair data success ").append(table).append("\n");
            } catch (Exception e) {
                // Marking rollback before rethrowing makes the handle discard this table's inserts
                // and updates when it closes, while the exception still reaches the caller.
                tx.markRollback();
                log.error("repair data error table:{} ", table, e);
                throw e;
            }
        }
    }

    static class Migrator {
        private final String table;
        private final String lTable;
        private final String tablePk;
        private final String[] columns;
        private final DBRoute dbRoute;

        /**
         * Static, so setBatchSize changes the batch size for every Migrator, not only the one it
         * is called on.
         */
        private static int batchSize = 1000;

        Migrator(DBRoute dbRoute, String table, String lTable, String tablePk, String[] columns) {
            this.table = table;
            this.lTable = lTable;
            this.tablePk = tablePk;
            this.columns = columns;
            this.dbRoute = dbRoute;
        }

        public void setBatchSize(int batchSize) {
            Migrator.batchSize = batchSize;
        }

        void execute() {
            Map<Object, String[]> tableData = getTableData();
            //l_table fpkid
            Map<Object, String> pkIds = getFpkidFromLtable();
            List<Object[]> insertParamList = new ArrayList<>(tableData.size());
            List<Object[]> updateParamList = new ArrayList<>(8);
            for (Map.Entry<Object, String[]> entry : tableData.entrySet()) {
                Object id = entry.getKey();
                String[] columnDatas = entry.getValue();
                String fpkid = pkIds.get(id);
                // A missing or empty fpkid means the id has no zh_CN row yet, so the row goes to
                // the insert list instead of the update list.
                if (StringUtils.isNotEmpty(fpkid)) {
                    // Update parameters follow the SET order, one value per column, then fpkid for
                    // the WHERE clause; with the single column used here that is [description,
                    // fpkid].
                    Object[] param = new Object[columns.length + 1];
                    System.arraycopy(columnDatas, 0, param, 0, columnDatas.length);
                    param[columns.length] = fpkid;
                    updateParamList.add(param);
                    if (updateParamList.size() == batchSize) {
                        update(updateParamList);
                        updateParamList.clear();
                    }
                } else {
                    // Insert parameters follow the column list built in insert: a new string id,
                    // the zh_CN locale, the main-table id, then each column value, e.g. [newId,
                    // zh_CN, id, description].
                    Object[] param = new Object[columns.length + 3];
                    param[0] = DB.genStringId(lTable);
                    param[1] = Lang.zh_CN.toString();
                    param[2] = id;
                    for (int i = 0; i < columnDatas.length; i++) {
                        param[i + 3] = columnDatas[i];
                    }
                    insertParamList.add(param);
                    if (insertParamList.size() == batchSize) {
                        insert(insertParamList);
                        insertParamList.clear();
                    }
                }
            }
            // Lists shorter than batchSize are flushed after the loop; inserts and updates touch
            // different ids, so their order does not matter.
            if (!insertParamList.isEmpty()) {
                insert(insertParamList);
            }
            if (!updateParamList.isEmpty()) {
                update(updateParamList);
            }
        }

        private Map<Object, String> getFpkidFromLtable() {
            // l_table fpkid
            String sql = String.format("SELECT fpkid,%s FROM %s WHERE FLOCALEID = '%s'", tablePk, lTable, Lang.zh_CN);
            return DB.query(dbRoute, sql, rs -> {
                Map<Object, String> fpkidById = new HashMap<>(6);
                while (rs.next()) {
                    fpkidById.put(rs.getObject(tablePk), rs.getString("fpkid"));
                }
                return fpkidById;
            });
        }

        private Map<Object, String[]> getTableData() {
            String columnsStr = StringUtils.join(columns, ',');
            String sql = String.format("SELECT %s,%s FROM %s ", tablePk, columnsStr, table);
            return DB.query(dbRoute, sql, rs -> {
                // 主表id,columns[x]
                Map<Object, String[]> temp = new LinkedHashMap<>(8);
                while (rs.next()) {
                    Object id = rs.getObject(tablePk);
                    String[] columnsData = new String[columns.length];
                    for (int i = 0; i < columns.length; i++) {
                        String str = rs.getString(columns[i]);
                        // Null or empty values become a single space, so a main row with no
                        // description also writes " " over any existing zh_CN value.
                        if (StringUtils.isEmpty(str)) {
                            str = " ";
                        }
                        columnsData[i] = str;
                    }
                    temp.put(id, columnsData);
                }
                return temp;
            });
        }

        private void insert(List<Object[]> insertParamList) {
            String columnsStr = StringUtils.join(columns, ',');
            StringBuilder sb = new StringBuilder();
            // Only the column placeholders are built here; the three for fpkid, flocaleid and the
            // id are fixed in the format string. With one column the statement is INSERT INTO
            // T_PRIVACY_SCHEME_CONFIG_L(fpkid,flocaleid,fid,fscheme_desc) VALUES(?,?,?,?).
            for (int i = 0; i < columns.length; i++) {
                sb.append("?,");
            }
            sb.setLength(sb.length() - 1);
            String insertSql = String.format("INSERT INTO %s(fpkid,flocaleid,%s,%s) VALUES(?,?,?,%s)", lTable, tablePk, columnsStr, sb);
            DB.executeBatch(dbRoute, insertSql, insertParamList);
        }

        private void update(List<Object[]> updateParamList) {
            // 按fpkid更新子表中已存在的记录
            String separator = "= ?,";
            // Joining with "= ?," and appending "= ? " yields "a= ?,b= ? " for two columns; with
            // one column, join returns just "fscheme_desc", giving UPDATE ... SET fscheme_desc= ?
            // WHERE fpkid = ?.
            String columnsStr = StringUtils.join(columns, separator);
            columnsStr = columnsStr + "= ? ";
            String updateSql = String.format("UPDATE %s SET %s WHERE fpkid = ?", lTable, columnsStr);
            DB.executeBatch(dbRoute, updateSql, updateParamList);
        }
    }

}
