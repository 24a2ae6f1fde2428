/*
 * Runs two SQL-upgrade plugins directly on the sys route and checks the rows they write. Each test
 * first empties the tables it reads, inserts a few source rows, calls afterExecuteSqlWithResult
 * with fixed arguments and compares the result rows by key. The first checks which desensitize
 * authority rows are copied into scheme permission users and how their group value is split. The
 * second checks that the Chinese rows of two multi-language tables are filled or updated, and that
 * the result log names both tables.
 */
package kd.bos.privacy.plugin.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.UpgradeResult;

class UpgradeServicesTest {
    /**
     * Both plugins read and write the sys route, so the tests set up and check data there.
     */
    private static final DBRoute SYS = DBRoute.of("sys");

    @Test
    void historyUpgradeCopiesUserGroupsOfTypesOneToThree() {
        // Emptying both tables first makes the row count depend only on the rows inserted here.
        DB.execute(SYS, "delete from t_privacy_desen_authority");
        DB.execute(SYS, "delete from t_privacy_scheme_permuser");
        String insert = "insert into t_privacy_desen_authority(fentryid,fid,fseq,fusertype,fusergroup) values(?,?,?,?,?)";
        DB.execute(SYS, insert, new Object[]{11L, 1L, 1, "1", "1234"});
        DB.execute(SYS, insert, new Object[]{12L, 1L, 2, "3", "abc"});
        DB.execute(SYS, insert, new Object[]{13L, 1L, 3, "4", "99"});
        // Only entries 11 and 12 are expected to copy: 13 has type 4, and 14 has type 2 with only
        // a blank group.
        DB.execute(SYS, insert, new Object[]{14L, 1L, 4, "2", " "});

        new HistoryPrivacyDataUpgradeForMutiPlugin().afterExecuteSqlWithResult("1", "1", "sys", "x.sql");

        Map<Long, String> copied = DB.query(SYS, "select fentryid,fbasedataid,ftype,fpermrolesid from t_privacy_scheme_permuser", rs -> {
            Map<Long, String> rows = new HashMap<>();
            while (rs.next()) {
                rows.put(rs.getLong(1), rs.getLong(2) + "|" + rs.getString(3) + "|" + rs.getString(4));
            }
            return rows;
        });
        assertEquals(2, copied.size());
        // A numeric group goes into fbasedataid with " " in fpermrolesid, while "abc" lands in
        // fpermrolesid with fbasedataid 0; the type is kept as is.
        assertEquals("1234|1| ", copied.get(11L));
        assertEquals("0|3|abc", copied.get(12L));
    }

    @Test
    void multilangUpgradeFillsAndUpdatesChineseRowsOfBothTables() {
        DB.execute(SYS, "delete from t_privacy_scheme_config_l");
        DB.execute(SYS, "delete from t_privacy_scheme_config");
        DB.execute(SYS, "delete from t_privacy_config_tpl");
        // Scheme 1 has a description and an older zh_CN row p1; scheme 2 has a null description
        // and no zh_CN row.
        DB.execute(SYS, "insert into t_privacy_scheme_config(fid,fscheme_desc) values(?,?)", new Object[]{1L, "客户方案"});
        DB.execute(SYS, "insert into t_privacy_scheme_config(fid,fscheme_desc) values(?,?)", new Object[]{2L, null});
        DB.execute(SYS, "insert into t_privacy_scheme_config_l(fpkid,fid,flocaleid,fscheme_desc) values(?,?,?,?)", new Object[]{"p1", 1L, "zh_CN", "旧"});
        DB.execute(SYS, "insert into t_privacy_config_tpl(fid,fscheme_desc) values(?,?)", new Object[]{7L, "模板"});

        UpgradeResult result = new PrivacySchemeMulUpgradeServiceImpl().afterExecuteSqlWithResult("1", "1", "sys", "x.sql");

        Map<Long, String> rows = DB.query(SYS, "select fid,fpkid,fscheme_desc from t_privacy_scheme_config_l where flocaleid='zh_CN'", rs -> {
            Map<Long, String> map = new HashMap<>();
            while (rs.next()) {
                map.put(rs.getLong(1), rs.getString(2) + "|" + rs.getString(3));
            }
            return map;
        });
        // The existing zh_CN row keeps its pkid p1 and takes the current description, while scheme
        // 2 gains a new row whose description is a single space.
        assertEquals("p1|客户方案", rows.get(1L));
        assertTrue(rows.get(2L).endsWith("| "));
        String tpl = DB.query(SYS, "select fscheme_desc from t_privacy_config_tpl_l where fid=7", rs -> rs.next() ? rs.getString(1) : null);
        assertEquals("模板", tpl);
        assertTrue(result.getLog().contains("repair data success T_PRIVACY_SCHEME_CONFIG\n"));
        assertTrue(result.getLog().contains("repair data success T_PRIVACY_CONFIG_TPL\n"));
    }
}
