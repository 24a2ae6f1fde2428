/*
 * Drives the privacy scheme form and its list through an in-process form host, seeding rows
 * straight into the "sys" route and then acting on views with setValue, clicks, operations and
 * confirmations. Static helpers build the fixtures in a chain: label() writes a tag with its field
 * rows, scheme() opens a new form bound to that label, save() runs the split-task save and returns
 * the key, and open() and list() show saved data again. Tests judge outcomes by the view's last
 * notification, its operation and confirm logs, and counts queried back from the tables. A few
 * tests change shared state (enabled languages, current user, global control) and restore it in
 * finally blocks.
 */
package kd.bos.privacy.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.mvc.form.FormHost;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListHost;
import kd.bos.mvc.list.TreeListView;
import kd.bos.orm.query.QFilter;
import kd.bos.privacy.plugin.upgrade.HistoryPrivacyDataUpgradeForMutiPlugin;

class PrivacySchemesTest {
    /**
     * Every insert, update and count in the class goes through this one route.
     */
    private static final DBRoute R = DBRoute.of("sys");

    /**
     * Returns a new long key from the database key generator; tests also build numbers, codes and
     * table names from it so each fixture's names follow its key.
     */
    private static long id() {
        return DB.genLongId("t_test_schemes");
    }

    /**
     * Runs one statement with positional parameters and reads no result.
     */
    private static void sql(String sql, Object... params) {
        DB.execute(R, sql, params);
    }

    /**
     * Reads the first column of the first row as a long, or 0 when the query returns no row, so it
     * serves both count queries and single-key selects; schemePagePickers uses it to read an entry
     * key.
     */
    private static long count(String sql, Object... params) {
        return DB.query(R, sql, params, rs -> rs.next() ? rs.getLong(1) : 0L);
    }

    /** A label whose fields are {ident, type, physical field, table, entity}. */
    static long label(String[]... fields) {
        // The tag's number is "L" plus its key and its name is built from the same key; the
        // returned key is what schemes reference through fdatalabelid.
        long id = id();
        sql("insert into t_privacy_data_tags(fid,fnumber,fname) values(?,?,?)", id, "L" + id, "标签" + id);
        // Field rows are numbered from 1 in argument order, so the first array becomes row 1; with
        // no arrays the label has no fields.
        int seq = 0;
        for (String[] f : fields) {
            // Each field row gets its own entry key. Its description is the ident plus "名" and its
            // entity name is the entity number plus "名", while app, cloud and route columns are
            // fixed; schemePagePickers asserts "name名" as the picked field's name.
            sql("insert into t_privacy_data_field(fentryid,fid,fseq,ffield_ident,ffield_desc,ffield_type,ffield_name,ftable_name,"
                    + "fentity_number,fentity_name,fapp_number,fapp_name,fcloud_number,fcloud_name,fapproute) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                    id(), id, ++seq, f[0], f[0] + "名", f[1], f[2], f[3], f[4], f[4] + "名", "app", "应用", "cloud", "云", "sys");
        }
        return id;
    }

    /** A label over a text field and a multilingual field of bos_user, stored in a table of its own. */
    static long userLabel() {
        // Both fields sit in one freshly named table, so they share a physical table but use
        // different columns.
        String table = "t_sch_" + id();
        return label(new String[]{"number", "12", "fnumber", table, "bos_user"}, new String[]{"name", "1112", "fname", table, "bos_user"});
    }

    /**
     * With no key a plain FormShowParameter opens an empty scheme; with a key a BillShowParameter
     * carries it so the saved record loads. The form id is set only after the choice, because p
     * may have been replaced.
     */
    static FormView open(Object pk) {
        FormShowParameter p = new FormShowParameter();
        if (pk != null) {
            p = new BillShowParameter();
            p.setPkId(pk);
        }
        p.setFormId("t_privacy_scheme_config");
        return (FormView) FormHost.open(p);
    }

    /** A new scheme on the label, not yet saved. */
    static FormView scheme(long label) {
        // The label is set first; schemePageLabelFillsRowsSaveAndReload shows that setting it
        // fills the encryption and desensitization entries from the label's fields. Code and name
        // derive from the label key, so each label yields one scheme code.
        FormView v = open(null);
        FormHost.setValue(v, "fdatalabelid", label);
        FormHost.setValue(v, "fscheme_code", "S" + label);
        FormHost.setValue(v, "fscheme_name", "方案" + label);
        return v;
    }

    static Object save(FormView v) {
        // The key is read back from the data entity whatever the operation's outcome, so callers
        // check notifications, operation logs or counts to learn whether the save went through.
        FormHost.invokeOperation(v, "savesplittask");
        return v.getModel().getDataEntity().getPkValue();
    }

    static String last(FormView v) {
        // Returns only the latest notification, as text such as "success: ..." or "tip: ...", or
        // null when none has been raised.
        List<FormView.Notification> n = v.getNotifications();
        return n.isEmpty() ? null : n.get(n.size() - 1).toString();
    }

    /**
     * Reads rows from the model, so rows a grid filter hides are still included; shown() gives the
     * grid's view instead.
     */
    static DynamicObjectCollection rows(FormView v, String entry) {
        return v.getModel().getEntryEntity(entry);
    }

    @Test
    void schemePageLabelFillsRowsSaveAndReload() {
        long label = userLabel();
        FormView v = scheme(label);
        // Two label fields give two encryption rows, in the label's field order.
        assertEquals(2, rows(v, "t_privacy_scheme_encrypt").size());
        assertEquals("number", rows(v, "t_privacy_scheme_encrypt").get(0).getString("fencrypt_field_ident"));
        // Row 1 is the multilingual field; it starts with the rule whose number is NO and the
        // PLAINTEXT strategy.
        DynamicObject desen = rows(v, "t_privacy_scheme_desen").get(1);
        assertEquals("NO", desen.getString("fdesen_rule_basedata.number"));
        assertEquals("PLAINTEXT", desen.getString("desenstrategy"));
        Object pk = save(v);
        assertEquals("success: 保存成功。", last(v));
        // A scheme saved from the form lands in group 0, whose schemes make up the list's root
        // rows in schemeListTreeStatusAndDeleteGate.
        assertEquals(1, count("select count(*) from t_privacy_scheme_config where fid=? and fgroupid=0", pk));
        // a field added to the label later joins the rows when the scheme is opened again
        sql("insert into t_privacy_data_field(fentryid,fid,fseq,ffield_ident,ffield_type,ffield_name,ftable_name,fentity_number) values(?,?,?,?,?,?,?,?)",
                id(), label, 3, "phone", "12", "fphone", "t_sch_x" + label, "bos_user");
        // a rule stored by its number is turned into the rule itself
        sql("update t_privacy_scheme_desen set fdesen_rule='NO' where fid=?", pk);
        FormView again = open(pk);
        // The reopened form turns the stored number back into the rule with key "1", the same
        // preset rule schemePageF7Filters expects to stay selectable.
        assertEquals("1", again.getModel().getValue("fdesen_rule_basedata_id", 0));
        // The phone field inserted at sequence 3 joins both entries on reopen, giving three rows
        // in each.
        assertEquals(3, rows(again, "t_privacy_scheme_encrypt").size());
        assertEquals(3, rows(again, "t_privacy_scheme_desen").size());
        assertEquals("1", again.getModel().getValue("fscheme_status"));
    }

    /** Field strategies are read per entity: a label over two entities gets each entity's own. */
    @Test
    void schemePageFieldStrategiesPerEntity() {
        // Reuses the bos_org design id when metadata has one, otherwise inserts a design row so
        // the black-field record has an entity id to point at.
        String orgId = MetadataDao.getIdByNumber("bos_org", MetaCategory.Entity);
        if (orgId == null) {
            orgId = "sch" + id();
            sql("insert into t_meta_entitydesign(fid,fnumber) values(?,?)", orgId, "bos_org");
        }
        long black = id();
        // The black-field record plus its entry give bos_org's "name" field the strategy
        // ",noenc,".
        sql("insert into t_privacy_blackfield(fid,fentity_id) values(?,?)", black, orgId);
        sql("insert into t_privacy_blackfieldinfo(fentryid,fid,ffield_iden,ffield_strategy) values(?,?,?,?)", id(), black, "name", ",noenc,");
        String table = "t_sch_" + id();
        // The two fields belong to different entities and different tables.
        FormView v = scheme(label(new String[]{"number", "12", "fnumber", table, "bos_user"},
                new String[]{"name", "1112", "fname", table + "o", "bos_org"}));
        // Only bos_user's number gets an encryption row; bos_org's name is kept out by its
        // entity's strategy, while the desensitization entry still lists both fields.
        assertEquals(1, rows(v, "t_privacy_scheme_encrypt").size());
        assertEquals(2, rows(v, "t_privacy_scheme_desen").size());
    }

    /**
     * Fetches up to 100000 rows from offset 0 and collects their keys in list order, which lets
     * schemePageF7Filters compare positions.
     */
    static List<Object> listed(FormView list) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject row : ListHost.fetchPage(list, 0, 100000)) {
            pks.add(row.getPkValue());
        }
        return pks;
    }

    /** The label list leaves out labels of other schemes; the rule list keeps rules whose range fits the field type. */
    @Test
    void schemePageF7Filters() {
        long used = userLabel();
        // Saving a scheme on this label makes it a label of another scheme for the form opened
        // below.
        Object pk = save(scheme(used));
        long free = userLabel();
        FormView v = scheme(free);
        List<Object> labels = listed((FormView) FormHost.f7(v, "fdatalabelid", 0));
        assertTrue(labels.contains(free));
        assertFalse(labels.contains(used));
        // the scheme's own label stays selectable
        assertTrue(listed((FormView) FormHost.f7(open(pk), "fdatalabelid", 0)).contains(used));

        // Three rules with creation dates in the order text, all, multilingual; their ranges
        // decide which field types can pick them.
        long text = id(), all = id(), multi = id();
        String ins = "insert into t_privacy_desen_rules(fid,fnumber,fname,frange,fcreatetime) values(?,?,?,?,?)";
        sql(ins, all, "R" + all, "全部", ",all,", Timestamp.valueOf("2020-01-02 00:00:00"));
        sql(ins, text, "R" + text, "文本", ",1111,12,", Timestamp.valueOf("2020-01-01 00:00:00"));
        sql(ins, multi, "R" + multi, "多语言", ",1112,", Timestamp.valueOf("2020-01-03 00:00:00"));
        FormView rules = (FormView) FormHost.f7(v, "fdesen_rule_basedata", 0);
        List<Object> shown = listed(rules);
        // Keys come back as strings. With the creation dates above, the text rule must appear
        // before the all rule; the multilingual rule's range lacks the number field's type "12",
        // so it is filtered out of row 0's picker.
        assertTrue(shown.indexOf("" + text) >= 0 && shown.indexOf("" + text) < shown.indexOf("" + all));
        assertFalse(shown.contains("" + multi));
        assertTrue(shown.contains("1"), "the preset rule NO stays selectable");
        // Choosing a rule from the F7 writes its key into row 0 and, as asserted next, switches
        // the row's strategy to DESENSITIZE.
        ListHost.selectRows(rules, "" + all);
        ListHost.returnSelectedRows(rules);
        assertEquals(String.valueOf(all), v.getModel().getValue("fdesen_rule_basedata_id", 0));
        assertEquals("DESENSITIZE", v.getModel().getValue("desenstrategy", 0));
    }

    /** Field, template and user pickers write back what they return; a new user type clears the users. */
    @Test
    void schemePagePickers() {
        long label = userLabel();
        FormView v = scheme(label);
        // An empty authority row gives the field picker a row to fill.
        v.getModel().createNewEntryRow("desenauthority");
        FormHost.entryRowClick(v, "desenauthority", 0, "authorityfieldident");
        FormHost.click(v, "authorityfieldident");
        FormView fields = (FormView) v.getShownView("privacy_scheme_fieldsel");
        assertEquals(2, fields.getModel().getEntryRowCount("entryentity"));
        // Picking both label fields from row 0 fills that row and appends a second, so the entry
        // grows to two rows.
        FormHost.selectRows(fields, "entryentity", 0, 1);
        FormHost.click(fields, "btnok");
        assertTrue(fields.isClosed());
        assertEquals(2, rows(v, "desenauthority").size());
        assertEquals("name", v.getModel().getValue("authorityfieldident", 1));
        assertEquals("name名", v.getModel().getValue("authorityfieldname", 1));
        assertEquals("bos_user", v.getModel().getValue("authorityentitynumber", 1));
        // authoritylabelid holds the picked field's entry key as a string; count() returns that
        // single fentryid because it reads the first column as a long.
        assertEquals(String.valueOf(count("select fentryid from t_privacy_data_field where fid=? and ffield_ident='name'", label)),
                v.getModel().getValue("authoritylabelid", 1));

        // The template dialog opens with the form's current value; OK writes the edited text back.
        FormHost.setValue(v, "template", "旧");
        FormHost.click(v, "template");
        FormView template = (FormView) v.getShownView("privacy_decrypt_message");
        assertEquals("旧", template.getModel().getValue("template"));
        FormHost.setValue(template, "template", "请联系管理员");
        FormHost.click(template, "btnok");
        assertEquals("请联系管理员", v.getModel().getValue("template"));
        // Closing the dialog without OK leaves the template as it was.
        FormHost.click(v, "template");
        FormHost.close(v.getShownView("privacy_decrypt_message"));
        assertEquals("请联系管理员", v.getModel().getValue("template"));

        FormHost.entryRowClick(v, "desenauthority", 0, "usertext");
        // With no user type on the row the picker refuses and raises a tip instead of opening.
        FormHost.click(v, "usertext");
        assertEquals("tip: 请先选择用户类型。", last(v));
        // User type "0" opens the generic F7 list; returning user 1 writes its name followed by
        // "；" and one userfields row.
        FormHost.setValue(v, "usertype", "0", 0);
        FormHost.click(v, "usertext");
        FormView users = (FormView) v.getShownView("bos_listf7");
        ListHost.selectRows(users, 1L);
        ListHost.returnSelectedRows(users);
        assertEquals("管理员；", v.getModel().getValue("usertext", 0));
        assertEquals(1, ((DynamicObjectCollection) v.getModel().getValue("userfields", 0)).size());
        // Changing the user type clears both the text and the selected users.
        FormHost.setValue(v, "usertype", "1", 0);
        assertNull(v.getModel().getValue("usertext", 0));
        assertTrue(((DynamicObjectCollection) v.getModel().getValue("userfields", 0)).isEmpty());
    }

    /**
     * Returns the row indexes the grid currently shows, which language and data filters can narrow
     * below the model's row count.
     */
    static List<Integer> shown(FormView v, String grid) {
        return ((EntryGrid) v.getControl(grid)).getShownRows();
    }

    /** Filters and languages pick the rows a grid shows; a rule or strategy on a default row reaches its language rows. */
    @Test
    void schemePageFiltersLanguagesAndPropagation() {
        long lang = id();
        // Adds a non-default enabled language; the finally block deletes it so other tests keep
        // the original language set.
        sql("insert into t_inte_enabledlang(fid,fnumber,fname,fisdefault,fenable,fseq) values(?,?,?,?,?,?)", lang, "en_US", "English", "0", "1", 2);
        try {
            FormView v = scheme(userLabel());
            DynamicObjectCollection desen = rows(v, "t_privacy_scheme_desen");
            // With a second enabled language the desensitization entry grows from two to four
            // rows, the last of them for en_US.
            assertEquals(4, desen.size());
            assertEquals("en_US", desen.get(3).getString("fdensefieldlocale"));
            // The default locale shows only the two default rows; choosing en_US shows only its
            // language row, and the filter is then reset.
            assertEquals(Arrays.asList(0, 1), shown(v, "t_privacy_scheme_desen"));
            FormHost.setValue(v, "denselocale", "en_US");
            assertEquals(Arrays.asList(3), shown(v, "t_privacy_scheme_desen"));
            FormHost.setValue(v, "denselocale", "default");

            // The showencrydata item leaves the encryption grid showing no rows and swaps which of
            // the two items is visible; allencrydata brings both rows back.
            FormHost.itemClick(v, "showencrydata");
            assertTrue(shown(v, "t_privacy_scheme_encrypt").isEmpty());
            assertTrue(v.isVisible("allencrydata") && !v.isVisible("showencrydata"));
            FormHost.itemClick(v, "allencrydata");
            assertEquals(2, shown(v, "t_privacy_scheme_encrypt").size());

            long rule = id(), all = id();
            sql("insert into t_privacy_desen_rules(fid,fnumber,fname,frange) values(?,?,?,?)", rule, "R" + rule, "规则", ",1112,");
            sql("insert into t_privacy_desen_rules(fid,fnumber,fname,frange) values(?,?,?,?)", all, "R" + all, "全部", ",all,");
            // A rule set on default row 1 is copied to its language row 3, which also switches to
            // DESENSITIZE; a strategy change on row 1 reaches row 2 as well.
            FormHost.setValue(v, "fdesen_rule_basedata", rule, 1);
            assertEquals("" + rule, desen.get(3).get("fdesen_rule_basedata_id"));
            assertEquals("DESENSITIZE", desen.get(3).getString("desenstrategy"));
            FormHost.setValue(v, "desenstrategy", "PLAINTEXT", 1);
            assertEquals("PLAINTEXT", desen.get(2).getString("desenstrategy"));

            // a batch fill from the text row reaches only default rows whose type the rule allows
            FormHost.setValue(v, "fdesen_rule_basedata", all, 0);
            FormHost.entryRowClick(v, "t_privacy_scheme_desen", 0, "fdesen_rule_basedata");
            FormHost.invokeOperation(v, "batchfillentry_desen");
            // Row 3 changes too, so the batch fill carries on to language rows of the rows it
            // fills.
            assertEquals("" + all, desen.get(1).get("fdesen_rule_basedata_id"));
            assertEquals("" + all, desen.get(3).get("fdesen_rule_basedata_id"));
        } finally {
            sql("delete from t_inte_enabledlang where fid=?", lang);
        }
    }

    /** An encrypting scheme: saved, its first row switched to AES and the change confirmed. */
    static Object encrypted(long label) {
        Object pk = save(scheme(label));
        FormView v = open(pk);
        // The first encryption row is given algorithm "1001"; the save then raises a contentChange
        // question that must be answered Yes to finish.
        FormHost.setValue(v, "fencrypt_algorithm", "1001", 0);
        save(v);
        FormHost.confirm(v, "contentChange", MessageBoxResult.Yes);
        return pk;
    }

    /** The save checks stop at the first failing one; confirmed warnings save again without them. */
    @Test
    void schemePageSaveCheckChain() {
        long label = userLabel();
        Object pk = encrypted(label);
        // Reading the stored algorithm of sequence 1 shows the confirmed save persisted.
        assertEquals("1001", DB.query(R, "select fencrypt_algorithm from t_privacy_scheme_encrypt where fid=? and fseq=1",
                new Object[]{pk}, rs -> rs.next() ? rs.getString(1) : null));
        FormView reopened = open(pk);
        // Reopening the scheme after its encryption change only shows a tip, and a further save is
        // logged as cancelled.
        assertEquals("tip: 方案正在发布中，不允许编辑。", last(reopened));
        save(reopened);
        assertEquals("savesplittask: cancelled", reopened.getOperations().get(reopened.getOperations().size() - 1));

        FormView twin = scheme(label);
        // A second scheme on an already used label is refused, and its very first logged operation
        // is the cancelled save.
        save(twin);
        assertEquals("error: 该标签已被引用，不能重复配置。", last(twin));
        assertEquals("savesplittask: cancelled", twin.getOperations().get(0));

        // another label over the same column takes its algorithm; a different one asks first
        String table = DB.query(R, "select ftable_name from t_privacy_data_field where fid=?", new Object[]{label}, rs -> rs.next() ? rs.getString(1) : null);
        FormView other = scheme(label(new String[]{"number", "12", "fnumber", table, "bos_user"}));
        // The new scheme starts with the algorithm already used on that column.
        assertEquals("1001", other.getModel().getValue("fencrypt_algorithm", 0));
        FormHost.setValue(other, "fencrypt_algorithm", "1002", 0);
        save(other);
        // A different algorithm on a shared column asks a question first; after Yes the second
        // logged operation reports success.
        assertTrue(other.getConfirms().get(0).message.contains("当前方加密算法将覆盖其他方案中的加密算法"));
        FormHost.confirm(other, "SecondaryConfirmation", MessageBoxResult.Yes);
        assertEquals("savesplittask: success", other.getOperations().get(1));

        String t2 = "t_sch_" + id();
        // Both fields map to the same table and the same column fnumber, so differing algorithms
        // are refused with an error naming the second field.
        FormView same = scheme(label(new String[]{"number", "12", "fnumber", t2, "bos_user"}, new String[]{"name", "1112", "fnumber", t2, "bos_user"}));
        FormHost.setValue(same, "fencrypt_algorithm", "1002", 1);
        save(same);
        assertEquals("error: [name/name名]采用了相同的物理表存储，加密方案不一致，请调整为一致后保存。", last(same));

        // With the algorithms made consistent, the next check is reached: an authority row without
        // a user type, reported with a 1-based row number.
        FormHost.setValue(same, "fencrypt_algorithm", "NO", 1);
        same.getModel().createNewEntryRow("desenauthority");
        save(same);
        assertEquals("error: 脱敏权限中第[1]行数据未指定用户类型，请修改。", last(same));

        long off = id();
        // This encryption scheme has fenable "0"; the batch fill spreads it to row 1, and the save
        // names it in an error.
        sql("insert into t_perm_encryptionscheme(fid,fnumber,fname,fusage,fenable) values(?,?,?,?,?)", off, "OFF" + off, "停用方案", "0", "0");
        FormView disabled = scheme(userLabel());
        FormHost.setValue(disabled, "fencrypt_algorithm", "" + off, 0);
        FormHost.entryRowClick(disabled, "t_privacy_scheme_encrypt", 0, "fencrypt_algorithm");
        FormHost.invokeOperation(disabled, "batchfillentry_encrypt");
        assertEquals("" + off, disabled.getModel().getValue("fencrypt_algorithm", 1));
        save(disabled);
        assertEquals("error: 加密方案【停用方案】未启用，请检查。", last(disabled));
    }

    /** Delete from the form is refused while the scheme encrypts data. */
    @Test
    void schemePageDeleteGuard() {
        Object pk = encrypted(userLabel());
        FormView v = open(pk);
        FormHost.invokeOperation(v, "delete");
        // An encrypted scheme refuses delete and its config row stays.
        assertEquals("error: 隐私方案中已有数据被加密，不允许删除。", last(v));
        assertEquals(1, count("select count(*) from t_privacy_scheme_config where fid=?", pk));

        FormView plain = scheme(userLabel());
        Object plainPk = save(plain);
        FormHost.invokeOperation(plain, "delete");
        // A scheme without encryption is removed by the same operation.
        assertEquals(0, count("select count(*) from t_privacy_scheme_config where fid=?", plainPk));
    }

    /** Authority users are kept apart and rebuilt on load; the task message comes first, then the switch reminder. */
    @Test
    void schemePageAuthorityUsersAndAfterSave() {
        long group = id();
        sql("insert into t_sec_usergroup(fid,fnumber,fname) values(?,?,?)", group, "G" + group, "审计组");
        FormView v = scheme(userLabel());
        v.getModel().createNewEntryRow("desenauthority");
        // User type "1" makes the user picker open the bos_usergroup list, as asserted on the
        // shown view.
        FormHost.setValue(v, "usertype", "1", 0);
        FormHost.setValue(v, "authorityfieldident", "number", 0);
        FormHost.setValue(v, "authorityentitynumber", "bos_user", 0);
        FormHost.setValue(v, "formpolicy", "PLAINTEXT", 0);
        FormHost.entryRowClick(v, "desenauthority", 0, "usertext");
        FormHost.click(v, "usertext");
        FormView groups = (FormView) v.getShownView("bos_listf7");
        assertEquals("bos_usergroup", ((ListShowParameter) groups.getFormShowParameter()).getBillFormId());
        ListHost.selectRows(groups, group);
        ListHost.returnSelectedRows(groups);
        // a batch fill from the user cell copies text and users to the later rows of the same type
        v.getModel().createNewEntryRow("desenauthority");
        FormHost.setValue(v, "usertype", "1", 1);
        FormHost.entryRowClick(v, "desenauthority", 0, "usertext");
        FormHost.invokeOperation(v, "batchfillentry_desenauthority");
        assertEquals("审计组；", v.getModel().getValue("usertext", 1));
        FormHost.setValue(v, "authorityfieldident", "number", 1);
        FormHost.setValue(v, "authorityentitynumber", "bos_user", 1);
        FormHost.setValue(v, "formpolicy", "PLAINTEXT", 1);
        save(v);
        // Two rows with the same group, field and policy are reported as duplicates, again with
        // 1-based row numbers.
        assertEquals("error: 脱敏权限中第[1]、[2]行的授权用户组存在重复，请修改。", last(v));
        // Removing the second row clears the duplicate so the save goes through.
        v.getModel().deleteEntryRow("desenauthority", 1);
        Object pk = save(v);

        FormView again = open(pk);
        assertEquals("审计组；", again.getModel().getValue("usertext", 0));
        // On load, the group picked earlier is rebuilt into usergrps and the user text.
        DynamicObjectCollection grps = (DynamicObjectCollection) again.getModel().getValue("usergrps", 0);
        assertEquals(group, grps.get(0).get("fbasedataid_id"));

        // a group row as the history upgrade writes it reopens with its group and saves
        sql("delete from t_privacy_scheme_permuser where fentryid in (select fentryid from t_privacy_desen_authority where fid=?)", pk);
        sql("update t_privacy_desen_authority set fusergroup=? where fid=?", String.valueOf(group), pk);
        // The upgrade step is called directly with these arguments after the group key has been
        // written into fusergroup.
        new HistoryPrivacyDataUpgradeForMutiPlugin().afterExecuteSqlWithResult("1", "1", "sys", "x.sql");
        FormView upgraded = open(pk);
        assertEquals("审计组；", upgraded.getModel().getValue("usertext", 0));
        FormHost.setValue(upgraded, "fencrypt_algorithm", "1001", 0);
        save(upgraded);
        // Questions come in a fixed order: the algorithm change, then the task message, then the
        // reminder about the desensitization authority switch; each needs Yes to reach the next.
        assertTrue(upgraded.getConfirms().get(0).message.startsWith("加密算法变更"));
        FormHost.confirm(upgraded, "contentChange", MessageBoxResult.Yes);
        assertTrue(upgraded.getConfirms().get(1).message.startsWith("加密算法已调整，任务"));
        FormHost.confirm(upgraded, "privacy_task", MessageBoxResult.Yes);
        assertTrue(upgraded.getConfirms().get(2).message.contains("开启“脱敏权限策略”开关"));
        // the publish sync keeps the upgraded row as the group's row
        assertEquals(1, count("select count(*) from t_privacy_scheme_permuser where fpermrolesid=' ' and fentryid in "
                + "(select fentryid from t_privacy_desen_authority where fid=?)", pk));
    }

    /**
     * Opens the scheme list with an "id in" filter on the given keys, so only these schemes and
     * rows tied to them are listed.
     */
    static FormView list(Object... pks) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("privacy_scheme_list");
        p.setBillFormId("t_privacy_scheme_config");
        p.getListFilterParameter().getQFilters().add(new QFilter("id", "in", pks));
        return (FormView) FormHost.open(p);
    }

    /**
     * Inserts a scheme group whose number is "G" plus its key.
     */
    static long group(String name) {
        long g = id();
        sql("insert into t_privacy_schemegrpconf(fid,fnumber,fname) values(?,?,?)", g, "G" + g, name);
        return g;
    }

    /**
     * Returns the scheme's code, or null when no row has that key.
     */
    static String code(Object pk) {
        return DB.query(R, "select fscheme_code from t_privacy_scheme_config where fid=?", new Object[]{pk}, rs -> rs.next() ? rs.getString(1) : null);
    }

    /** Root rows are the default group's; status comes from the encryption rows; delete is gated. */
    @Test
    void schemeListTreeStatusAndDeleteGate() {
        long g = group("分组一");
        Object plain = save(scheme(userLabel()));
        Object busy = encrypted(userLabel());
        long copy = id();
        // A row in group g shares the plain scheme's code, so it acts as that scheme's copy in the
        // group.
        sql("insert into t_privacy_scheme_config(fid,fscheme_code,fgroupid) values(?,?,?)", copy, code(plain), g);
        // language copies of desensitization rows stay out of the list
        sql("insert into t_privacy_scheme_desen(fentryid,fid,fseq,fdensefieldlocale) values(?,?,?,?)", id(), plain, 9, "en_US");
        FormView l = list(plain, busy, copy);
        TreeNode root = ((ITreeListView) l).getTreeModel().getRoot();
        assertEquals("默认方案", root.getText());
        // The root node is the default group and the group inserted above appears as its child.
        assertNotNull(root.getTreeNode("" + g));
        List<Map<String, Object>> cells = ListHost.getPageCells(l);
        // Four cells: the root shows only group-0 schemes, so the copy in group g is absent, and
        // the en_US desensitization row is left out.
        assertEquals(4, cells.size());
        assertEquals("1", String.valueOf(cells.get(0).get("fscheme_status")));
        assertEquals("0", String.valueOf(cells.get(2).get("fscheme_status")));
        assertEquals("人员", cells.get(0).get("fdense_entity_name"));
        // a list of another session loaded meanwhile leaves this list's status ids as they were
        ListHost.getPageCells(list(plain));
        FormHost.invokeOperation(l, "tblexport");
        // Export passes the chosen scheme keys as the schemeIds custom parameter; here it holds
        // only the busy scheme.
        assertEquals(Collections.singleton(busy), l.getShownView("privacy_scheme_export").getFormShowParameter().getCustomParam("schemeIds"));

        FormHost.itemClick(l, "tbldel");
        // Delete with nothing selected only raises a tip.
        assertEquals("tip: 请选择要执行的数据。", last(l));
        ListHost.selectRows(l, busy);
        FormHost.itemClick(l, "tbldel");
        // The busy scheme is refused like the form's delete guard.
        assertEquals("error: 方案正在发布中，不允许删除。", last(l));
        ListHost.selectRows(l, plain);
        FormHost.itemClick(l, "tbldel");
        // Deleting the plain scheme first asks a confirmation, and nothing is removed until Yes;
        // then its same-code copy in group g goes as well.
        assertEquals(1, count("select count(*) from t_privacy_scheme_config where fid=?", plain));
        FormHost.confirm(l, "SecondaryDeleteConfirmation", MessageBoxResult.Yes);
        assertEquals(0, count("select count(*) from t_privacy_scheme_config where fid in (?,?)", plain, copy));

        // The copy's key is reused with a new code so it stands alone in group g.
        sql("insert into t_privacy_scheme_config(fid,fscheme_code,fgroupid) values(?,?,?)", copy, "C" + copy, g);
        ListHost.clickTreeNode(l, "0", "" + g);
        assertEquals(copy, ListHost.fetchPage(l, 0, 20).get(0).getPkValue());
        ListHost.selectRows(l, copy);
        FormHost.itemClick(l, "tbldel");
        // A scheme shown under a group node cannot be deleted from the list.
        assertEquals("tip: 不允许删除分组的隐私方案，请重新选择。", last(l));
    }

    static void grant(long user, String entity, String item) {
        // Grants one permission item on an entity to the user, with org 0.
        sql("insert into t_perm_userperm(fid,fuserid,forgid,fentitynum,fpermitemid) values(?,?,?,?,?)", id(), user, 0L, entity, item);
    }

    /** Group new/edit/delete from the tree toolbar, assignment, export and template forms, the group-managed list. */
    @Test
    void schemeListGroupToolbarAssignAndForms() {
        long user = id();
        // These grants cover the group toolbar and assignment items for the new user; the finally
        // block sets the current user back to 1.
        grant(user, "privacy_groupby", "47156aff000000ac");
        grant(user, "privacy_groupby", "4715a0df000000ac");
        grant(user, "privacy_groupby", "4715e1f1000000ac");
        grant(user, "privacy_groupassign", "47150e89000000ac");
        RequestContext.get().setCurrUserId(user);
        // The control key is taken before the try so the finally block can delete the row inserted
        // later.
        long control = id();
        try {
            long g = group("分组二"), empty = group("空分组");
            Object pk = save(scheme(userLabel()));
            sql("insert into t_privacy_scheme_config(fid,fscheme_code,fgroupid) values(?,?,?)", id(), "C" + pk, g);
            FormView l = list(pk);
            TreeListView tree = (TreeListView) l;

            ListHost.treeToolbarClick(l, "btnnew");
            FormView added = (FormView) FormHost.desktop().getShownView("privacy_schemegrpconf");
            FormHost.setValue(added, "number", "N" + g);
            FormHost.setValue(added, "name", "新分组");
            FormHost.invokeOperation(added, "save");
            FormHost.close(added);
            // After the new group is saved and its form closed, the tree has a node for the new
            // key.
            assertNotNull(tree.getTreeModel().getRoot().getTreeNode("" + added.getModel().getDataEntity().getPkValue()));

            ListHost.treeToolbarClick(l, "btnedit");
            // With the root selected, group edit and assign are both refused.
            assertEquals("tip: 不允许编辑根节点。", last(l));
            FormHost.click(l, "btnassign");
            assertEquals("tip: 不允许编辑根节点。", last(l));

            ListHost.clickTreeNode(l, "0", "" + g);
            FormHost.invokeOperation(l, "new");
            // With a group node selected, creating a scheme is refused.
            assertEquals("tip: 只允许选中根节点新增隐私方案。", last(l));
            int shown = FormHost.desktop().getShownForms().size();
            ListHost.treeToolbarClick(l, "btnedit");
            assertEquals("" + g, FormHost.desktop().getShownForm("privacy_schemegrpconf").getCustomParam("id"));
            // Editing opens the group form once, carrying the group key as its id parameter.
            assertEquals(shown + 1, FormHost.desktop().getShownForms().size(), "the group form is shown once");
            FormHost.click(l, "btnassign");
            // The assign form receives the selected group's key.
            assertEquals("" + g, l.getShownForm("privacy_groupassign").getCustomParam("privacygroup"));
            ListHost.treeToolbarClick(l, "btndel");
            // A group that holds schemes cannot be deleted.
            assertEquals("tip: 操作失败，分组中已有隐私方案，无法删除。", last(l));
            ListHost.clickTreeNode(l, "0", "" + empty);
            // a second group edited while the first one's tab is open gets a tab of its own
            ListHost.treeToolbarClick(l, "btnedit");
            assertEquals("" + empty, FormHost.desktop().getShownView("privacy_schemegrpconf").getFormShowParameter().getCustomParam("id"));
            ListHost.treeToolbarClick(l, "btndel");
            // The empty group is deleted without a question.
            assertEquals(0, count("select count(*) from t_privacy_schemegrpconf where fid=?", empty));

            FormHost.invokeOperation(l, "tblexport");
            assertNotNull(l.getShownView("privacy_scheme_export").getFormShowParameter().getCustomParam("schemeIds"));
            FormHost.invokeOperation(l, "bar_add_tempalte");
            assertNotNull(l.getShownView("privacy_scheme_add_temp"));

            // With the global control row set to "1" and the list opened with groupmrg "true", the
            // list's bill form becomes the group config form.
            sql("insert into t_privacy_global_control(fid,fgroupmrg) values(?,?)", control, "1");
            ListShowParameter p = new ListShowParameter();
            p.setFormId("privacy_scheme_list");
            p.setBillFormId("t_privacy_scheme_config");
            p.setCustomParam("groupmrg", "true");
            FormView managed = (FormView) FormHost.open(p);
            assertEquals("privacy_schemegrpconf", ((IListView) managed).getBillFormId());
        } finally {
            sql("delete from t_privacy_global_control where fid=?", control);
            RequestContext.get().setCurrUserId(1L);
        }
    }

    /** OK copies newly chosen schemes into the group without encryption rows, drops the others, warns of unmapped entities. */
    @Test
    void groupAssignCopiesAndDropsSchemes() {
        long user = id();
        grant(user, "privacy_groupassign", "47150e89000000ac");
        RequestContext.get().setCurrUserId(user);
        try {
            long groupBy = id();
            // A group-by record of type bos_org maps bos_user's "org" field; bos_org has no entry
            // here.
            sql("insert into t_privacy_groupby(fid,fnumber,fname,ftype) values(?,?,?,?)", groupBy, "GB" + groupBy, "按组织", "bos_org");
            sql("insert into t_privacy_groupby_entry(fentryid,fid,fseq,ffield_ident,fentity_number) values(?,?,?,?,?)", id(), groupBy, 1, "org", "bos_user");
            long g = group("分组三");
            // The group's fdata JSON points at that group-by record through its key.
            sql("update t_privacy_schemegrpconf set fdata=? where fid=?", "{\"fieldname\":\"" + groupBy + "\",\"basedataids\":[100000]}", g);
            Object mapped = encrypted(userLabel());
            Object unmapped = save(scheme(label(new String[]{"number", "12", "fnumber", "t_sch_" + id(), "bos_org"})));
            Object dropped = save(scheme(userLabel()));
            long old = id();
            // The old row puts the dropped scheme's code into the group, so the assign form treats
            // that scheme as already chosen.
            sql("insert into t_privacy_scheme_config(fid,fscheme_code,fgroupid) values(?,?,?)", old, code(dropped), g);

            FormView l = list(mapped, unmapped, dropped);
            ListHost.clickTreeNode(l, "0", "" + g);
            FormHost.click(l, "btnassign");
            FormView assign = (FormView) l.getShownView("privacy_groupassign");
            DynamicObjectCollection chosen = (DynamicObjectCollection) assign.getModel().getValue("privacyscheme");
            assertEquals(dropped, chosen.get(0).get("fbasedataid_id"));
            // The new choice keeps the mapped and unmapped schemes and leaves out the dropped one.
            FormHost.setValue(assign, "privacyscheme", new Object[]{mapped, unmapped});
            FormHost.click(assign, "btnok");

            assertTrue(assign.isClosed());
            String warning = l.getMessages().get(0);
            // The warning lists the unmapped scheme by its code without the "S" prefix, with its
            // entity, and does not mention bos_user.
            assertTrue(warning.contains("1.方案" + code(unmapped).substring(1) + "-组织") && !warning.contains("人员"), warning);
            // The old copy of the dropped scheme is deleted from the group.
            assertEquals(0, count("select count(*) from t_privacy_scheme_config where fid=?", old));
            assertEquals(2, count("select count(*) from t_privacy_scheme_config where fgroupid=? and fscheme_status='1'", g));
            // Both copies in the group carry status "1", and none of the group's schemes has
            // encryption rows, although the mapped scheme was encrypted.
            assertEquals(0, count("select count(*) from t_privacy_scheme_encrypt e join t_privacy_scheme_config c on e.fid=c.fid where c.fgroupid=?", g));
        } finally {
            RequestContext.get().setCurrUserId(1L);
        }
    }
}
