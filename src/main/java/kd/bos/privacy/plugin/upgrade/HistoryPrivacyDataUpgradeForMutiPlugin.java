/*
 * Copies desensitization-authority rows whose user type is 1, 2 or 3 and whose user group is not a
 * single blank into t_privacy_scheme_permuser as an upgrade step. afterExecuteSqlWithResult reads
 * every matching row into a Data holder in one query, then writes them with a parameterized insert
 * in batches of 1000. Each user group value is split by shape: a value that parses as a long goes
 * to fbasedataid, and any other text goes to fpermrolesid. The returned UpgradeResult is always a
 * new one with no log set.
 */
package kd.bos.privacy.plugin.upgrade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.SqlParameter;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class HistoryPrivacyDataUpgradeForMutiPlugin implements IUpgradeService {
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        String sql = "select fentryid,fusertype,fusergroup from t_privacy_desen_authority where  fusertype in('1','2','3') and fusergroup !=' '";
        List<Data> rows = DB.query(new DBRoute("sys"), sql, rs -> {
            List<Data> rowList = new ArrayList<>(8);
            while (rs.next()) {
                Data data = new Data();
                // Every copied row gets a fresh key from the "desenauthority" id generator, and
                // nothing here checks for rows copied by an earlier run, so each run inserts every
                // matching source row again.
                data.setFpkid(DB.genLongId("desenauthority"));
                data.setFentryid(rs.getLong("fentryid"));
                Object fusergroup = rs.getObject("fusergroup");
                // If the column is not read as a String, for example when it is null, neither
                // fbasedataid nor fpermrolesid is set, so both reach the insert as null.
                if (fusergroup instanceof String) {
                    String strValue = (String) fusergroup;
                    try {
                        // Example: "1234" gives fbasedataid 1234 and fpermrolesid " ", while "abc"
                        // gives fbasedataid 0 and fpermrolesid "abc"; a value with surrounding
                        // spaces such as " 12" fails parseLong and is kept as text.
                        long value = Long.parseLong(strValue);
                        data.setFbasedataid(value);
                        data.setFpermrolesid(" ");
                    } catch (NumberFormatException e) {
                        data.setFbasedataid(0L);
                        data.setFpermrolesid(strValue);
                    }
                }
                data.setFtype(rs.getString("fusertype"));
                rowList.add(data);
            }
            return rowList;
        });
        // Parameter sets are flushed every 1000 rows, so 2500 rows run as batches of 1000 and 1000
        // inside the loop and a final 500 after it.
        int batchSize = 1000;
        if (!rows.isEmpty()) {
            String insertSql = "insert into t_privacy_scheme_permuser(fpkid,fentryid,fbasedataid,ftype,fpermrolesid) values(?,?,?,?,?)";
            List<Object[]> paramList = new ArrayList<>(batchSize);
            for (Data data : rows) {
                SqlParameter[] param = new SqlParameter[5];
                // BIGINT for the three id columns and VARCHAR for the two text columns.
                param[0] = new SqlParameter(":fpkid", java.sql.Types.BIGINT, data.getFpkid());
                param[1] = new SqlParameter(":fentryid", java.sql.Types.BIGINT, data.getFentryid());
                param[2] = new SqlParameter(":fbasedataid", java.sql.Types.BIGINT, data.getFbasedataid());
                param[3] = new SqlParameter(":ftype", java.sql.Types.VARCHAR, data.getFtype());
                param[4] = new SqlParameter(":fpermrolesid", java.sql.Types.VARCHAR, data.getFpermrolesid());
                paramList.add(param);
                if (paramList.size() >= batchSize) {
                    DB.executeBatch(new DBRoute("sys"), insertSql, paramList);
                    // The list is cleared only after executeBatch has run on it, so the next rows
                    // start a new batch.
                    paramList.clear();
                }
            }
            if (!paramList.isEmpty()) {
                DB.executeBatch(new DBRoute("sys"), insertSql, paramList);
            }
        }
        return result;
    }

    /**
     * Holder for one row to insert; each field maps to the t_privacy_scheme_permuser column of the
     * same name.
     */
    static class Data {
        private Long fpkid;
        private Long fentryid;
        private Long fbasedataid;
        private String ftype;
        private String fpermrolesid;

        public Long getFpkid() {
            return fpkid;
        }

        public void setFpkid(Long fpkid) {
            this.fpkid = fpkid;
        }

        public Long getFentryid() {
            return fentryid;
        }

        public void setFentryid(Long fentryid) {
            this.fentryid = fentryid;
        }

        public Long getFbasedataid() {
            return fbasedataid;
        }

        public void setFbasedataid(Long fbasedataid) {
            this.fbasedataid = fbasedataid;
        }

        public String getFtype() {
            return ftype;
        }

        public void setFtype(String ftype) {
            this.ftype = ftype;
        }

        public String getFpermrolesid() {
            return fpermrolesid;
        }

        public void setFpermrolesid(String fpermrolesid) {
            this.fpermrolesid = fpermrolesid;
        }

    }
}
