/*
 * Exercises the privacy list, form and operation plugins through FormHost and ListHost. Each test
 * inserts rows directly into the sys database under fresh ids, opens a list or form on those rows,
 * drives clicks or operations, and then checks notifications, shown forms and table counts. The
 * tests share the request context's current user: deniedUser switches it to a fresh id with no
 * grants, grant adds a permission row for whoever is current, and restoreUser puts user 1 back
 * after every test. Desensitization plugins are chosen through a system property that the last
 * test sets and clears.
 */
package kd.bos.privacy.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormHost;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListHost;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.privacy.desen.DesenContextArgs;
import kd.bos.privacy.desen.DesenOperateType;
import kd.bos.privacy.desen.DesenStrategy;
import kd.bos.privacy.desen.IDesenPlugin;
import kd.bos.privacy.plugin.desen.PrivacyDesenPluginProxy;
import kd.bos.servicehelper.coross.CosmicCorossTransferHelper;

class ListsAndOperationsTest {
    /**
     * Every helper reads and writes through this sys route, so the tables the tests fill are the
     * same ones the plugins query.
     */
    private static final DBRoute R = DBRoute.of("sys");

    @AfterEach
    void restoreUser() {
        // Runs after every test because deniedUser leaves the context on an id with no grants;
        // resetting here makes each following test start as user 1 again.
        RequestContext.get().setCurrUserId(1L);
    }

    private static long id() {
        // Ids for every table and for test users all come from this one genLongId key; they only
        // need to be unique, so rows from separate tests and runs never collide.
        return DB.genLongId("t_test_formsb");
    }

    private static void sql(String sql, Object... params) {
        DB.execute(R, sql, params);
    }

    private static long count(String sql, Object... params) {
        // Returns the first column of the first row, or 0 when the query returns no row; it is
        // used only for count(*) checks.
        return DB.query(R, sql, params, rs -> rs.next() ? rs.getLong(1) : 0L);
    }

    /** Opens the list of an entity, showing only the rows with these ids. */
    private static FormView list(String entity, ShowType showType, String parentPageId, Object... ids) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId(entity);
        p.getOpenStyle().setShowType(showType);
        p.setParentPageId(parentPageId);
        // With no ids the list shows whatever its own filters allow; the group-by test opens lists
        // this way.
        if (ids.length > 0) {
            // An in filter limits the page to the test's own rows, so rows left by other tests
            // never shift row 0.
            p.getListFilterParameter().getQFilters().add(new QFilter("id", "in", ids));
        }
        return (FormView) FormHost.open(p);
    }

    private static FormView list(String entity, Object... ids) {
        return list(entity, ShowType.MainNewTabPage, null, ids);
    }

    private static Map<String, Object> cells(FormView view, int row) {
        // Loads rows 0 to 19 before reading cells, so the row index points into that first page.
        ListHost.fetchPage(view, 0, 20);
        return ListHost.getPageCells(view).get(row);
    }

    private static long rebuilds(String type) {
        return count("select count(*) from t_coross_rebuild where ftype = ?", type);
    }

    private static long auditLogs(String entity, long user) {
        // Counts app log rows for one entity and one user; each permission denial below is
        // expected to write exactly one.
        return count("select count(*) from t_log_app where fbizobjid = ? and fuserid = ?", entity, user);
    }

    /** A current user without any permission. */
    private static long deniedUser() {
        // A brand-new id has no rows in t_perm_userperm, so every permission check fails for it
        // until grant is called.
        long user = id();
        RequestContext.get().setCurrUserId(user);
        return user;
    }

    private static void grant(String entity, String permItem) {
        // Grants to the current user, so it only has an effect after deniedUser has switched
        // users; 0 is passed as the organization.
        sql("insert into t_perm_userperm(fid,fuserid,forgid,fentitynum,fpermitemid) values(?,?,?,?,?)",
                id(), RequestContext.get().getCurrUserId(), 0L, entity, permItem);
    }

    private static String entityInfo(String name) {
        // The entity number is made unique on each call, so the name the list resolves can only
        // come from this test's row.
        String number = "ent" + id();
        sql("insert into t_meta_entityinfo(fid,fnumber,fname) values(?,?,?)", number, number, name);
        return number;
    }

    @Test
    void plainLogListShowsUserOrgAndEntityNames() {
        long user = id(), org = id(), log = id();
        sql("insert into t_sec_user(fid,fnumber,fname) values(?,?,?)", user, "u" + user, "张三");
        sql("insert into t_org_org(fid,fnumber,fname) values(?,?,?)", org, "o" + org, "华南公司");
        String entity = entityInfo("客户");
        sql("insert into t_privacy_eyeplainlog(fid,fopid,forgid,fentity_number) values(?,?,?,?)", log, user, org, entity);

        // The plain-text log list turns the stored operator id into the user's name and number,
        // the org id into the org name, and the entity number into its metadata name.
        Map<String, Object> row = cells(list("privacy_eyeplainlog", log), 0);
        assertEquals("张三", row.get("username"));
        assertEquals("u" + user, row.get("opnumber"));
        assertEquals("华南公司", row.get("orgname"));
        assertEquals("客户", row.get("entity_name"));

        // A log whose user, org and entity all do not exist shows null names instead of making the
        // list fail.
        long orphan = id();
        sql("insert into t_privacy_eyeplainlog(fid,fopid,forgid,fentity_number) values(?,?,?,?)", orphan, id(), id(), "gone" + id());
        Map<String, Object> gone = cells(list("privacy_eyeplainlog", orphan), 0);
        assertNull(gone.get("username"));
        assertNull(gone.get("orgname"));
        assertNull(gone.get("entity_name"));
    }

    @Test
    void labelListNamesTheObject() {
        long label = id();
        String entity = entityInfo("供应商");
        sql("insert into t_privacy_data_tags(fid,fnumber,fname) values(?,?,?)", label, "L" + label, "手机号");
        sql("insert into t_privacy_data_field(fentryid,fid,fseq,fentity_number,fentity_name,ffield_ident) values(?,?,?,?,?,?)",
                id(), label, 1, entity, "旧名称", "phone");
        FormView view = list("privacy_data_tags", label);
        // The label list shows the entity name from metadata (供应商), not the name saved on the
        // field row (旧名称).
        assertEquals("供应商", cells(view, 0).get("fentity_name"));
    }

    @Test
    void newChannelNeedsPermissionAndRefreshesTheListOnClose() {
        long user = deniedUser(), channel = id();
        FormView view = list("privacy_transchannel", channel);
        // Without permission, the new button shows an error, writes one audit log and opens no
        // form.
        FormHost.itemClick(view, "bar_new");
        assertEquals("[error: 无“通道定义”的“新增”权限，请联系管理员。]", view.getNotifications().toString());
        assertEquals(1, auditLogs("privacy_transchannel", user));
        assertNull(view.getShownForm("privacy_transchannel"));

        // After this item is granted, the channel form opens modally and receives this system's
        // location as the sender param.
        grant("privacy_transchannel", "47156aff000000ac");
        FormHost.itemClick(view, "bar_new");
        FormShowParameter shown = view.getShownForm("privacy_transchannel");
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        assertEquals(CosmicCorossTransferHelper.getSysLocation(), shown.getCustomParam("sender"));
        // The row is inserted while the form is still open; the list shows it only after the form
        // closes, which proves the close refreshes the list.
        sql("insert into t_privacy_transchannel(fid,fnumber,fname) values(?,?,?)", channel, "C" + channel, "通道");
        assertEquals(0, ((ListView) view).getPageData().size());
        FormHost.close(view.getShownView("privacy_transchannel"));
        assertEquals(1, ((ListView) view).getPageData().size());
    }

    /** Import rebuilds at once; a delete rebuilds only when it succeeds. */
    private static void rebuildsOnImportAndDelete(String entity, String type) {
        long row = id();
        sql("insert into t_" + entity + "(fid,fnumber,fname) values(?,?,?)", row, "N" + row, "行");
        FormView view = list(entity, row);
        long before = rebuilds(type);
        // Clicking import writes one rebuild record of the given type at once.
        FormHost.itemClick(view, "bar_importdata");
        assertEquals(before + 1, rebuilds(type));
        // With no row selected the delete fails, and the rebuild count stays at before + 1.
        assertFalse(FormHost.invokeOperation(view, "delete").isSuccess());
        assertEquals(before + 1, rebuilds(type));
        ListHost.selectRows(view, row);
        // Once the row is selected the delete succeeds, and only then is a second rebuild record
        // written.
        assertTrue(FormHost.invokeOperation(view, "delete").isSuccess());
        assertEquals(0, count("select count(*) from t_" + entity + " where fid = ?", row));
        assertEquals(before + 2, rebuilds(type));
    }

    @Test
    void channelImportAndDeleteRebuildPipeline() {
        // Channel changes record the rebuild type pipeline, while rule changes in the next test
        // record global.
        rebuildsOnImportAndDelete("privacy_transchannel", "pipeline");
    }

    @Test
    void ruleImportAndDeleteRebuildGlobal() {
        rebuildsOnImportAndDelete("privacy_transrule", "global");
    }

    @Test
    void groupByListNeedsPermissionAndOpensAsSubTabOrMainTab() {
        long user = deniedUser();
        IFormView parent = list("privacy_transrule", id());
        // Opened as a sub tab of the rule list, so any group-by list it shows is expected to
        // appear under that parent page.
        FormView view = list("privacy_schemegrpconf", ShowType.NewTabPage, parent.getPageId());
        FormHost.itemClick(view, "btngroupby");
        assertEquals("[error: 无“分组字段”的“查询”权限，请联系管理员。]", view.getNotifications().toString());
        assertEquals(1, auditLogs("privacy_groupby", user));
        // When denied, the click shows an error, writes one audit log under privacy_groupby, and
        // the parent shows nothing.
        assertTrue(((FormView) parent).getShownForms().isEmpty());

        grant("privacy_groupby", "47150e89000000ac");
        FormHost.itemClick(view, "btngroupby");
        // The group-by tab's page id is the parent's page id plus GroupBy; a second click
        // activates that existing tab instead of opening another, so the parent still shows
        // exactly one form.
        String tab = parent.getPageId() + "GroupBy";
        FormView groupBy = (FormView) FormHost.getView(tab);
        assertEquals("privacy_groupby", ((ListView) groupBy).getBillFormId());
        assertEquals(ShowType.NewTabPage, groupBy.getFormShowParameter().getOpenStyle().getShowType());
        assertFalse(groupBy.isActivated());
        FormHost.itemClick(view, "btngroupby");
        assertTrue(groupBy.isActivated());
        assertEquals(1, ((FormView) parent).getShownForms().size());

        // A list opened modally with no parent sends the group-by list to a main new tab.
        FormView mainTab = list("privacy_schemegrpconf", ShowType.Modal, null);
        FormHost.itemClick(mainTab, "btngroupby");
        FormShowParameter shown = mainTab.getShownForms().get(0);
        assertEquals("privacy_groupby", ((ListShowParameter) shown).getBillFormId());
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());

        // When the desktop's form id is bos_portal_main_new, even a sub-tab opener gets a main new
        // tab; the finally block restores bos_portal_main_old so other tests see the old portal.
        FormHost.desktop().getFormShowParameter().setFormId("bos_portal_main_new");
        try {
            FormView newPortal = list("privacy_schemegrpconf", ShowType.NewTabPage, parent.getPageId());
            FormHost.itemClick(newPortal, "btngroupby");
            assertEquals(ShowType.MainNewTabPage, newPortal.getShownForms().get(0).getOpenStyle().getShowType());
        } finally {
            FormHost.desktop().getFormShowParameter().setFormId("bos_portal_main_old");
        }
    }

    @Test
    void labelSaveDropsSchemeRowsOfRemovedLabelFields() {
        long label = id(), kept = id(), dropped = id(), scheme = id(), otherScheme = id();
        sql("insert into t_privacy_data_tags(fid,fnumber,fname) values(?,?,?)", label, "L" + label, "证件");
        // kept is field row 0 and dropped is row 1; both use the ident idcard, each on its own
        // entity.
        for (long e : new long[]{kept, dropped}) {
            sql("insert into t_privacy_data_field(fentryid,fid,fseq,fentity_number,ffield_ident) values(?,?,?,?,?)",
                    e, label, e == kept ? 0 : 1, "ent" + e, "idcard");
        }
        sql("insert into t_privacy_scheme_config(fid,fscheme_code,fdatalabelid) values(?,?,?)", scheme, "S" + scheme, label);
        sql("insert into t_privacy_scheme_config(fid,fscheme_code,fdatalabelid) values(?,?,?)", otherScheme, "S" + otherScheme, id());
        for (String table : new String[]{"t_privacy_scheme_encrypt", "t_privacy_scheme_desen"}) {
            // Each scheme table gets one row per pair: the scheme linked to the label references
            // both fields, and the other scheme references only dropped.
            for (long[] row : new long[][]{{scheme, kept}, {scheme, dropped}, {otherScheme, dropped}}) {
                sql("insert into " + table + "(fentryid,fid,fseq,flabelid) values(?,?,?,?)", id(), row[0], 0, row[1]);
            }
        }
        FormShowParameter p = new FormShowParameter();
        p.setFormId("privacy_data_tags");
        p.setPkId(label);
        p.setStatus(OperationStatus.EDIT);
        IFormView view = FormHost.open(p);
        // Deleting row 1 removes dropped from the label. After save, the linked scheme loses its
        // dropped rows in both tables, while otherScheme keeps its row because it belongs to
        // another label.
        view.getModel().deleteEntryRow("ffeildsentry", 1);
        assertTrue(FormHost.invokeOperation(view, "save").isSuccess());
        String rows = "select count(*) from t_privacy_scheme_encrypt where fid = ? and flabelid = ?";
        assertEquals(1, count(rows, scheme, kept));
        assertEquals(0, count(rows, scheme, dropped));
        assertEquals(1, count(rows.replace("encrypt", "desen"), scheme, kept));
        assertEquals(0, count(rows.replace("encrypt", "desen"), scheme, dropped));
        assertEquals(1, count(rows, otherScheme, dropped));

        // Removing the last field as well leaves the linked scheme with no desensitization rows at
        // all.
        view.getModel().deleteEntryRow("ffeildsentry", 0);
        assertTrue(FormHost.invokeOperation(view, "save").isSuccess());
        assertEquals(0, count("select count(*) from t_privacy_scheme_desen where fid = ?", scheme));
    }

    @Test
    void schemeDeleteRemovesEveryCopyOfItsCode() {
        long a = id(), copy = id(), other = id();
        String code = "S" + a;
        String insert = "insert into t_privacy_scheme_config(fid,fscheme_code) values(?,?)";
        sql(insert, a, code);
        sql(insert, copy, code);
        sql(insert, other, "S" + other);
        FormView view = list("t_privacy_scheme_config", a, copy, other);
        ListHost.selectRows(view, a);
        // Deleting one scheme removes every row with the same code: a and copy both vanish, so
        // only other remains, 1 of the 3.
        assertTrue(FormHost.invokeOperation(view, "delete").isSuccess());
        assertEquals(1, count("select count(*) from t_privacy_scheme_config where fid in (?,?,?)", a, copy, other));
        assertEquals(1, count("select count(*) from t_privacy_scheme_config where fid = ?", other));
    }

    /**
     * Answers list and form with named strategies, answers print with DEFAULT and throws on
     * export, so the proxy's handling of each kind of answer can be seen.
     */
    public static class MaskingA implements IDesenPlugin {
        public DesenStrategy getDesenStrategyByList(DesenContextArgs a) { return new DesenStrategy("list-a"); }
        public DesenStrategy getDesenStrategyByForm(DesenContextArgs a) { return new DesenStrategy("form-a"); }
        public DesenStrategy getDesenStrategyByPrint(DesenContextArgs a) { return DesenStrategy.DEFAULT; }
        public DesenStrategy getDesenStrategyByExport(DesenContextArgs a) { throw new IllegalStateException("export-a"); }
    }

    /**
     * Overrides list with list-b and form with DEFAULT, and inherits print and export from
     * MaskingA.
     */
    public static class MaskingB extends MaskingA {
        @Override
        public DesenStrategy getDesenStrategyByList(DesenContextArgs a) { return new DesenStrategy("list-b"); }
        @Override
        public DesenStrategy getDesenStrategyByForm(DesenContextArgs a) { return DesenStrategy.DEFAULT; }
    }

    private static String strategy(DesenOperateType type) {
        // Asks the proxy for the strategy of field phone on bd_customer and returns its name, or
        // null when the proxy returns none.
        DesenStrategy s = new PrivacyDesenPluginProxy().getDesenStrategy(new DesenContextArgs("bd_customer", "phone", type));
        return s == null ? null : s.getName();
    }

    @Test
    void desenStrategyIsTheLastNonDefaultAnswer() {
        String key = "privacy.ext.BOS_PRIVACY_DESENPLUGIN";
        try {
            // Without the property no plugin is registered, so the list strategy is null.
            assertNull(strategy(DesenOperateType.LIST));
            // Plugins are listed comma-separated in the order they are asked, A then B.
            System.setProperty(key, MaskingA.class.getName() + "," + MaskingB.class.getName());
            // List gets list-a and then list-b, and the later non-default answer wins. Form gets
            // form-a and then DEFAULT, so form-a stays. Print gets DEFAULT from both plugins and
            // ends as null. The exception A throws on export reaches the caller unchanged.
            assertEquals("list-b", strategy(DesenOperateType.LIST));
            assertEquals("form-a", strategy(DesenOperateType.FORM));
            assertNull(strategy(DesenOperateType.PRINT));
            assertEquals("export-a", assertThrows(IllegalStateException.class, () -> strategy(DesenOperateType.EXPORT)).getMessage());
        } finally {
            // Cleared in finally so that proxies created later in the same JVM see no plugins.
            System.clearProperty(key);
        }
    }
}
