package kd.bos.privacy.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.mvc.form.FormHost;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListHost;
import kd.bos.privacy.service.PrivacyEncryptService;

/** Privacy tasks (T1-T4): scheme publish splits tasks, the task list publishes, restarts and shows them. */
class PrivacyTasksTest {
    private static final DBRoute SYS = DBRoute.of("sys");
    private static final PrivacyEncryptService CIPHER = new PrivacyEncryptService();

    private static long customer(String column, String value) {
        long id = DB.genLongId("t_demo_customer");
        DB.execute(SYS, "insert into t_demo_customer(fid,fname," + column + ") values(?,?,?)", new Object[]{id, "c" + id, value});
        return id;
    }

    private static String cell(String column, long id) {
        return DB.query(SYS, "select " + column + " from t_demo_customer where fid=?", new Object[]{id},
                rs -> rs.next() ? rs.getString(1) : null);
    }

    private static String plain(long scheme, String cipher) {
        return CIPHER.decryptData(scheme, cipher).getString("data");
    }

    /** Task columns by task id, in id order. */
    private static Map<Long, String> tasks(Object schemeId) {
        return DB.query(SYS, "select fid,ftask_type,ftask_status,foldencrypt_type from t_privacy_task where fschemeid=? order by fid",
                new Object[]{schemeId}, rs -> {
                    Map<Long, String> m = new LinkedHashMap<>();
                    while (rs.next()) {
                        m.put(rs.getLong(1), rs.getString(2) + "/" + rs.getString(3) + "/" + rs.getString(4));
                    }
                    return m;
                });
    }

    private static long lastTask(Object schemeId) {
        List<Long> ids = new ArrayList<>(tasks(schemeId).keySet());
        return ids.get(ids.size() - 1);
    }

    private static String status(long taskId) {
        return DB.query(SYS, "select ftask_status from t_privacy_task where fid=?", new Object[]{taskId}, rs -> rs.next() ? rs.getString(1) : null);
    }

    private static IFormView openScheme(Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("t_privacy_scheme_config");
        p.setPkId(pk);
        p.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        return FormHost.open(p);
    }

    /** A new scheme encrypting one column of t_demo_customer with the algorithm (a perm_encryptionscheme id or NO). */
    private static IFormView newScheme(String column, String algorithm) {
        IFormView view = openScheme(null);
        FormHost.setValue(view, "fscheme_code", "S" + DB.genLongId("demo_scheme"));
        view.getModel().createNewEntryRow("t_privacy_scheme_encrypt");
        FormHost.setValue(view, "fencrypt_entity_number", "demo_customer", 0);
        FormHost.setValue(view, "fencrypt_table_name", "t_demo_customer", 0);
        FormHost.setValue(view, "fencrypt_field_name", column, 0);
        FormHost.setValue(view, "fencrypt_field_ident", column.substring(1), 0);
        FormHost.setValue(view, "fencrypt_algorithm", algorithm, 0);
        return view;
    }

    /** Reopens a saved scheme, changes its algorithm and publishes, accepting the change confirm. */
    private static IFormView republish(Object schemeId, String algorithm) {
        IFormView view = openScheme(schemeId);
        FormHost.setValue(view, "fencrypt_algorithm", algorithm, 0);
        assertNull(FormHost.invokeOperation(view, "savesplittask"));
        FormHost.confirm(view, "contentChange", MessageBoxResult.Yes);
        return view;
    }

    private static IFormView taskList() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("privacy_task");
        IFormView list = FormHost.open(p);
        ListHost.fetchPage(list, 0, 200);
        return list;
    }

    /** Selects the tasks on a fresh task list and clicks "btnpublish". */
    private static IFormView runTasks(Object... taskIds) {
        IFormView list = taskList();
        ListHost.selectRows(list, taskIds);
        FormHost.itemClick(list, "btnpublish");
        return list;
    }

    private static String lastNotice(IFormView view) {
        List<FormView.Notification> n = ((FormView) view).getNotifications();
        return n.isEmpty() ? null : n.get(n.size() - 1).toString();
    }

    private static Map<String, Object> pageRow(IFormView list, long taskId) {
        List<Map<String, Object>> cells = ListHost.getPageCells(list);
        for (int i = 0; i < cells.size(); i++) {
            if (((ListHost.class != null) && ((kd.bos.mvc.list.ListView) list).getPageData().get(i).getPkValue().equals(taskId))) {
                return cells.get(i);
            }
        }
        return null;
    }

    /** A decode task that fails on a row whose value is not cipher text: {scheme id, task id, bad row id}. */
    private static long[] failedDecodeTask(String column, long... rows) {
        IFormView scheme = newScheme(column, "1001");
        FormHost.invokeOperation(scheme, "savesplittask");
        Object schemeId = scheme.getModel().getDataEntity().getPkValue();
        runTasks(lastTask(schemeId));
        long bad = customer(column, "typed in by SQL");
        republish(schemeId, "NO");
        long task = lastTask(schemeId);
        runTasks(task);
        return new long[]{(Long) schemeId, task, bad};
    }

    @Test
    void publishSplitsChangedColumnIntoTaskAndSyncsAuthorityUsers() {
        long row = customer("fphone", "13800000001");
        IFormView scheme = newScheme("fphone", "1001");
        scheme.getModel().createNewEntryRow("desenauthority");
        FormHost.setValue(scheme, "usertype", "0", 0);
        FormHost.setValue(scheme, "userfields", new Object[]{1L}, 0);
        FormHost.setValue(scheme, "usertext", "管理员", 0);
        FormHost.setValue(scheme, "authorityfieldident", "phone", 0);
        FormHost.setValue(scheme, "formpolicy", "PLAINTEXT", 0);
        OperationResult result = FormHost.invokeOperation(scheme, "savesplittask");
        System.out.println(FormHost.print(scheme));
        assertTrue(result.isSuccess());
        Object schemeId = scheme.getModel().getDataEntity().getPkValue();
        long task = lastTask(schemeId);
        assertEquals("1/0/1001", tasks(schemeId).get(task));
        assertTrue(((FormView) scheme).getConfirms().get(0).message.contains("任务ID：" + task));
        assertEquals("13800000001", cell("fphone", row));
        Object entryId = scheme.getModel().getEntryRowEntity("desenauthority", 0).getPkValue();
        assertEquals("1|0|", DB.query(SYS, "select fbasedataid,ftype,fpermrolesid from t_privacy_scheme_permuser where fentryid=?",
                new Object[]{entryId}, rs -> rs.next() ? rs.getLong(1) + "|" + rs.getString(2) + "|" + rs.getString(3) : null));

        // The scheme has an open task: a publish past the form's checks (as after its secondary confirm) is refused.
        OperateOption confirmed = OperateOption.create();
        confirmed.setVariableValue("sourceName", "SecondaryConfirmation");
        FormHost.setValue(scheme, "fencrypt_algorithm", "1002", 0);
        assertFalse(FormHost.invokeOperation(scheme, "savesplittask", confirmed).isSuccess());
        assertTrue(lastNotice(scheme).contains("该方案下数据迁移任务还未完成"));
        assertEquals(1, tasks(schemeId).size());
    }

    @Test
    void publishedTaskEncryptsTheColumn() {
        long a = customer("femail", "a@demo.cn");
        long none = customer("femail", null);
        IFormView scheme = newScheme("femail", "1001");
        FormHost.invokeOperation(scheme, "savesplittask");
        long task = lastTask(scheme.getModel().getDataEntity().getPkValue());

        IFormView list = runTasks(task);
        System.out.println(FormHost.print(list));
        assertEquals("success: 迁移任务已经启动。", lastNotice(list));
        assertEquals("3", status(task));
        assertNotEquals("a@demo.cn", cell("femail", a));
        assertEquals("a@demo.cn", plain(1001L, cell("femail", a)));
        assertNull(cell("femail", none));

        // Publishing the done task again finds nothing it may run.
        IFormView again = runTasks(task);
        assertEquals("tip: 没有可执行的数据。", lastNotice(again));
        assertEquals("3", status(task));
    }
}
