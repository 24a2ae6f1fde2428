/*
 * Drives the privacy scheme form and the privacy task list end to end through the form and list
 * hosts, then checks the sys tables directly. Helpers insert demo customer rows, read single cells
 * and task rows, open the scheme form and fill one encryption entry row, and select tasks on a
 * freshly fetched list page before clicking publish. A typical path builds a scheme, invokes
 * savesplittask to split a task, runs that task from the list, then reads the column back and
 * decrypts it. Tests share the demo tables, so each one finds its rows through generated ids and
 * its own scheme's task ids.
 */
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
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.mvc.form.FormHost;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListHost;
import kd.bos.mvc.list.ListView;
import kd.bos.privacy.service.PrivacyEncryptService;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** Privacy tasks: scheme publish splits tasks, the task list publishes, restarts and shows them. */
class PrivacyTasksTest {
    /**
     * Route for every direct query and update in these tests.
     */
    private static final DBRoute SYS = DBRoute.of("sys");
    /**
     * One encryption service instance; plain() uses it to read back what a task wrote.
     */
    private static final PrivacyEncryptService CIPHER = new PrivacyEncryptService();

    /**
     * Inserts a row with a generated id, fname "c"+id and the value in the given column; the value
     * may be null. The column is spliced into the SQL text while the values are bound as
     * parameters.
     */
    private static long customer(String column, String value) {
        long id = DB.genLongId("t_demo_customer");
        DB.execute(SYS, "insert into t_demo_customer(fid,fname," + column + ") values(?,?,?)", new Object[]{id, "c" + id, value});
        return id;
    }

    /**
     * Returns the first column of the matching row, or null when there is none, so a deleted row
     * and a null cell both read as null.
     */
    private static String cell(String column, long id) {
        return DB.query(SYS, "select " + column + " from t_demo_customer where fid=?", new Object[]{id},
                rs -> rs.next() ? rs.getString(1) : null);
    }

    /**
     * Passes the id straight to decryptData and returns the "data" entry of its result; the tests
     * pass algorithm ids here, e.g. plain(1001L, ...).
     */
    private static String plain(long scheme, String cipher) {
        return CIPHER.decryptData(scheme, cipher).getString("data");
    }

    /** Task columns by task id, in id order. */
    private static Map<Long, String> tasks(Object schemeId) {
        // Each value reads "type/status/old type", e.g. "1/0/1001" for a freshly split
        // first-encryption task.
        return DB.query(SYS, "select fid,ftask_type,ftask_status,foldencrypt_type from t_privacy_task where fschemeid=? order by fid",
                new Object[]{schemeId}, rs -> {
                    // LinkedHashMap keeps the fid order of the query, so lastTask and
                    // keySet().iterator().next() see the greatest and the smallest fid.
                    Map<Long, String> m = new LinkedHashMap<>();
                    while (rs.next()) {
                        m.put(rs.getLong(1), rs.getString(2) + "/" + rs.getString(3) + "/" + rs.getString(4));
                    }
                    return m;
                });
    }

    /**
     * Task with the greatest fid; with no tasks for the scheme, ids.get(-1) throws
     * IndexOutOfBoundsException.
     */
    private static long lastTask(Object schemeId) {
        List<Long> ids = new ArrayList<>(tasks(schemeId).keySet());
        return ids.get(ids.size() - 1);
    }

    /**
     * Status of one task, or null when the task row does not exist.
     */
    private static String status(long taskId) {
        return DB.query(SYS, "select ftask_status from t_privacy_task where fid=?", new Object[]{taskId}, rs -> rs.next() ? rs.getString(1) : null);
    }

    /**
     * Stored error log of one task, or null when the task row does not exist.
     */
    private static String errorLog(long taskId) {
        return DB.query(SYS, "select ferrorlogs from t_privacy_task where fid=?", new Object[]{taskId}, rs -> rs.next() ? rs.getString(1) : null);
    }

    /** fbasedataid|ftype|fpermrolesid of the permitted-user rows of an authority entry row. */
    private static String users(Object entryId) {
        // Rows in fpkid order, joined by List.toString: one user with id 1 and no role reads
        // "[1|0|]", and a role row reads "0|0|" plus the role id.
        return DB.query(SYS, "select fbasedataid,ftype,fpermrolesid from t_privacy_scheme_permuser where fentryid=? order by fpkid",
                new Object[]{entryId}, rs -> {
                    List<String> rows = new ArrayList<>();
                    while (rs.next()) {
                        rows.add(rs.getLong(1) + "|" + rs.getString(2) + "|" + rs.getString(3));
                    }
                    return rows.toString();
                });
    }

    /**
     * A null pk opens a new bill in ADDNEW status; any other pk opens that saved scheme in EDIT.
     */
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
        // The generated id keeps the scheme code unique across tests and runs.
        FormHost.setValue(view, "fscheme_code", "S" + DB.genLongId("demo_scheme"));
        // Creates entry row 0, which every setValue call below fills by index 0.
        view.getModel().createNewEntryRow("t_privacy_scheme_encrypt");
        FormHost.setValue(view, "fencrypt_entity_number", "demo_customer", 0);
        FormHost.setValue(view, "fencrypt_table_name", "t_demo_customer", 0);
        FormHost.setValue(view, "fencrypt_field_name", column, 0);
        // The identifier drops the column's first character, e.g. "fphone" becomes "phone".
        FormHost.setValue(view, "fencrypt_field_ident", column.substring(1), 0);
        FormHost.setValue(view, "fencrypt_algorithm", algorithm, 0);
        return view;
    }

    /** Reopens a saved scheme (one without a data label: no change confirm), changes its algorithm and publishes. */
    private static void republish(Object schemeId, String algorithm) {
        IFormView view = openScheme(schemeId);
        FormHost.setValue(view, "fencrypt_algorithm", algorithm, 0);
        // Asserting success lets callers take lastTask() as the task this publish just split.
        assertTrue(FormHost.invokeOperation(view, "savesplittask").isSuccess());
    }

    /**
     * Opens the task list and fetches the first page of up to 200 rows; pageRow only finds tasks
     * on this page.
     */
    private static IFormView taskList() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("privacy_task");
        IFormView list = FormHost.open(p);
        // Fetching the page is also the step after which a task left running by a gone instance
        // reads status 0 again.
        ListHost.fetchPage(list, 0, 200);
        return list;
    }

    /** Selects the tasks on a fresh task list and clicks "btnpublish". */
    private static IFormView runTasks(Object... taskIds) {
        // A fresh list each time, so its page shows the current task statuses.
        IFormView list = taskList();
        ListHost.selectRows(list, taskIds);
        FormHost.itemClick(list, "btnpublish");
        return list;
    }

    /**
     * Text of the latest notification, e.g. "success: ..." or "error: ...", or null when none was
     * shown.
     */
    private static String lastNotice(IFormView view) {
        List<FormView.Notification> n = ((FormView) view).getNotifications();
        return n.isEmpty() ? null : n.get(n.size() - 1).toString();
    }

    /**
     * Pairs page cells with page data by index, so both lists must be in the same order; returns
     * null when the task is not on the page.
     */
    private static Map<String, Object> pageRow(IFormView list, long taskId) {
        List<Map<String, Object>> cells = ListHost.getPageCells(list);
        for (int i = 0; i < cells.size(); i++) {
            // taskId is boxed to a Long, so the match only holds when the pk value is a Long too.
            if (((ListView) list).getPageData().get(i).getPkValue().equals(taskId)) {
                return cells.get(i);
            }
        }
        return null;
    }

    /** A decode task that fails on a row whose value is not cipher text: {scheme id, task id, bad row id}. */
    private static long[] failedDecodeTask(String column) {
        // The first publish encrypts the column with 1001 and its task is run at once.
        IFormView scheme = newScheme(column, "1001");
        FormHost.invokeOperation(scheme, "savesplittask");
        Object schemeId = scheme.getModel().getDataEntity().getPkValue();
        runTasks(lastTask(schemeId));
        // Inserted after encryption, so this row still holds plain text.
        long bad = customer(column, "typed in by SQL");
        // Switching to NO splits a decode task, which then meets the plain-text row.
        republish(schemeId, "NO");
        long task = lastTask(schemeId);
        // The run is expected to fail; callers assert status "4".
        runTasks(task);
        return new long[]{(Long) schemeId, task, bad};
    }

    @Test
    void publishSplitsChangedColumnIntoTaskAndRefusesWhileItIsOpen() {
        // The row exists before publishing, so it checks that the split alone leaves data
        // unchanged.
        long row = customer("fphone", "13800000001");
        IFormView scheme = newScheme("fphone", "1001");
        OperationResult result = FormHost.invokeOperation(scheme, "savesplittask");
        assertTrue(result.isSuccess());
        Object schemeId = scheme.getModel().getDataEntity().getPkValue();
        long task = lastTask(schemeId);
        // Publishing only splits a task: type 1, status 0, old type 1001.
        assertEquals("1/0/1001", tasks(schemeId).get(task));
        // The confirm shown after publishing names the split task's id.
        assertTrue(((FormView) scheme).getConfirms().get(0).message.contains("任务ID：" + task));
        assertEquals("13800000001", cell("fphone", row));
        // The entry's encryption status stays "0" until the task runs.
        assertEquals("0", DB.query(SYS, "select fencrypt_status from t_privacy_scheme_encrypt where fid=?", new Object[]{schemeId},
                rs -> rs.next() ? rs.getString(1) : null));

        // The scheme has an open task: a publish past the form's checks (as after its secondary confirm) is refused.
        OperateOption confirmed = OperateOption.create();
        confirmed.setVariableValue("sourceName", "SecondaryConfirmation");
        // Changing the algorithm is what makes this second publish a change that needs a task.
        FormHost.setValue(scheme, "fencrypt_algorithm", "1002", 0);
        OperationResult refused = FormHost.invokeOperation(scheme, "savesplittask", confirmed);
        assertFalse(refused.isSuccess());
        assertEquals("该方案下数据迁移任务还未完成,不能进行加密变更。", refused.getAllErrorInfo().get(0).getMessage());
        // The refused publish split no second task.
        assertEquals(1, tasks(schemeId).size());
    }

    @Test
    void publishOfSeveralSchemesSplitsAndChecksEachUnderItsOwnId() {
        // One operation over several schemes, as the upgrade job publishes; the first has no encryption rows.
        IFormView plain = openScheme(null);
        FormHost.setValue(plain, "fscheme_code", "S" + DB.genLongId("demo_scheme"));
        // The scheme without encryption rows comes first, so the run shows it splits nothing and
        // the second scheme is still handled.
        DynamicObject[] schemes = {plain.getModel().getDataEntity(), newScheme("fname", "1001").getModel().getDataEntity()};
        assertTrue(OperationServiceHelper.executeOperate("savesplittask", "t_privacy_scheme_config", schemes, OperateOption.create()).isSuccess());
        assertEquals(0, tasks(schemes[0].getPkValue()).size());
        // Each scheme's tasks are read under its own pk value.
        assertEquals("[1/0/1001]", tasks(schemes[1].getPkValue()).values().toString());

        // The second scheme's task is still open, so publishing both again is refused.
        OperationResult refused = OperationServiceHelper.executeOperate("savesplittask", "t_privacy_scheme_config", schemes, OperateOption.create());
        assertFalse(refused.isSuccess());
        assertEquals("该方案下数据迁移任务还未完成,不能进行加密变更。", refused.getAllErrorInfo().get(0).getMessage());
    }

    @Test
    void publishedTaskEncryptsTheColumn() {
        long a = customer("femail", "a@demo.cn");
        // A null value goes through the task and stays null.
        long none = customer("femail", null);
        IFormView scheme = newScheme("femail", "1001");
        FormHost.invokeOperation(scheme, "savesplittask");
        long task = lastTask(scheme.getModel().getDataEntity().getPkValue());

        IFormView list = runTasks(task);
        assertEquals("success: 迁移任务已经启动。", lastNotice(list));
        // A task run from the list ends in status "3".
        assertEquals("3", status(task));
        // The task records the instance id of the node that ran it.
        assertEquals(DLock.getInstanceId(), DB.query(SYS, "select finstanceid from t_privacy_task where fid=?", new Object[]{task},
                rs -> rs.next() ? rs.getString(1) : null));
        // The column now holds cipher text that only decrypts with 1001.
        assertNotEquals("a@demo.cn", cell("femail", a));
        assertEquals("a@demo.cn", plain(1001L, cell("femail", a)));
        assertNull(cell("femail", none));

        // Publishing the done task again finds nothing it may run.
        IFormView again = runTasks(task);
        // A task in status "3" is not picked up again, and its status does not change.
        assertEquals("tip: 没有可执行的数据。", lastNotice(again));
        assertEquals("3", status(task));
    }

    @Test
    void changedAlgorithmReEncryptsThenNoDecryptsAndFailingProbeSavesNothing() {
        // Non-ASCII text checks that the value round-trips through both algorithms.
        long row = customer("faddress", "深圳市南山区");
        IFormView scheme = newScheme("faddress", "1001");
        FormHost.invokeOperation(scheme, "savesplittask");
        Object schemeId = scheme.getModel().getDataEntity().getPkValue();
        runTasks(lastTask(schemeId));

        republish(schemeId, "1002");
        long exchange = lastTask(schemeId);
        // Re-encryption is task type 3 and records the old algorithm 1001.
        assertEquals("3/0/1001", tasks(schemeId).get(exchange));
        runTasks(exchange);
        assertEquals("3", status(exchange));
        // After the exchange the value decrypts with 1002.
        assertEquals("深圳市南山区", plain(1002L, cell("faddress", row)));

        republish(schemeId, "NO");
        long decode = lastTask(schemeId);
        // Switching to NO splits a decode task, type 2, recording 1002 as the old algorithm.
        assertEquals("2/0/1002", tasks(schemeId).get(decode));
        runTasks(decode);
        // After decoding, the column holds plain text again.
        assertEquals("深圳市南山区", cell("faddress", row));

        // An algorithm the encryption service cannot use fails its probe: nothing is saved.
        IFormView view = openScheme(schemeId);
        FormHost.setValue(view, "fencrypt_algorithm", "999", 0);
        OperateOption confirmed = OperateOption.create();
        confirmed.setVariableValue("sourceName", "SecondaryConfirmation");
        OperationResult failed = FormHost.invokeOperation(view, "savesplittask", confirmed);
        assertFalse(failed.isSuccess());
        // The probe's error message carries the algorithm that was tried.
        assertEquals("方案发布失败，加密方案不存在：999", failed.getAllErrorInfo().get(0).getMessage());
        // Still three tasks: the failed probe split nothing.
        assertEquals(3, tasks(schemeId).size());
        // The entry keeps its last published algorithm, NO.
        assertEquals("NO", DB.query(SYS, "select fencrypt_algorithm from t_privacy_scheme_encrypt where fid=?", new Object[]{schemeId},
                rs -> rs.next() ? rs.getString(1) : null));
    }

    @Test
    void failedTaskShowsItsLogAndRestarts() {
        // Inserted before the first publish, so this row gets encrypted and later decoded.
        long good = customer("fcontact", "张三");
        long[] f = failedDecodeTask("fcontact");
        long task = f[1];
        // The smallest fid is the first encryption task, already done.
        long done = tasks(f[0]).keySet().iterator().next();
        assertEquals("4", status(task));
        // The failed decode left this row still encrypted with 1001.
        assertEquals("张三", plain(1001L, cell("fcontact", good)));

        IFormView list = taskList();
        List<OperationColItem> items = (List<OperationColItem>) pageRow(list, task).get("listoperationcolumnap");
        // On a failed task row, the first operation-column item is visible.
        assertTrue(items.get(0).isVisible());
        ListHost.selectRows(list, task);
        FormHost.invokeOperation(list, "showerrorinfo");
        FormShowParameter log = ((FormView) list).getShownForm("privacy_error_log");
        String stored = errorLog(task);
        assertTrue(stored.contains("DecodeTask"));
        // The error-log form gets the stored log unchanged, with the field and entity names.
        assertEquals(stored, log.getCustomParam("errorlogs"));
        assertEquals("fcontact", log.getCustomParam("field_name"));
        assertEquals("demo_customer", log.getCustomParam("entity_number"));
        assertTrue(((FormView) list).getShownView("privacy_error_log") != null);

        // An empty selection.
        ListHost.selectRows(list);
        FormHost.invokeOperation(list, "restart");
        assertEquals("error: 请选择需要重启的任务。", lastNotice(list));
        // Two selected tasks are refused before any status check.
        ListHost.selectRows(list, task, done);
        FormHost.invokeOperation(list, "restart");
        assertEquals("error: 只能重启一条任务。", lastNotice(list));
        ListHost.selectRows(list, done);
        FormHost.invokeOperation(list, "restart");
        assertEquals("error: 仅支持重启失败的任务。", lastNotice(list));

        // Removing the plain-text row is what lets the restarted decode succeed.
        DB.execute(SYS, "delete from t_demo_customer where fid=?", new Object[]{f[2]});
        ListHost.selectRows(list, task);
        assertTrue(FormHost.invokeOperation(list, "restart").isSuccess());
        assertEquals("3", status(task));
        // The restart decoded the remaining row back to plain text.
        assertEquals("张三", cell("fcontact", good));
    }

    @Test
    void taskListGuardsPublishResetsDeadInstancesAndRestartsFailedRow() {
        long[] f = failedDecodeTask("fremark");
        long task = f[1];
        long done = tasks(f[0]).keySet().iterator().next();
        IFormView list = taskList();
        // The entity column shows the entity's display name, not its number.
        assertEquals("演示客户", pageRow(list, task).get("entityname"));
        // On a done task row, the second operation-column item is hidden.
        assertFalse(((List<OperationColItem>) pageRow(list, done).get("listoperationcolumnap")).get(1).isVisible());

        FormHost.itemClick(list, "btnchongqi");
        assertEquals("error: 请选择“失败”任务进行重启。", lastNotice(list));
        ListHost.selectRows(list, task, done);
        FormHost.itemClick(list, "btnchongqi");
        assertEquals("error: 只能选择一个失败的任务进行恢复。", lastNotice(list));
        ListHost.selectRows(list, done);
        FormHost.itemClick(list, "btnchongqi");
        assertEquals("error: 请选择一个状态为失败的任务进行恢复。", lastNotice(list));
        // A blank error log, to show that restarting from this button refills it.
        DB.execute(SYS, "update t_privacy_task set ferrorlogs=' ' where fid=?", new Object[]{task});
        ListHost.selectRows(list, task);
        // The bad row is still there, so the rerun fails again: status "4" with a fresh DecodeTask
        // log.
        FormHost.itemClick(list, "btnchongqi");
        assertEquals("4", status(task));
        assertTrue(errorLog(task).contains("DecodeTask"));

        // While a task runs on a live instance no publish starts; once that instance is gone the list frees it.
        String update = "update t_privacy_task set ftask_status=?, finstanceid=? where fid=?";
        // Marks the task as running ("2") on this very instance.
        DB.execute(SYS, update, new Object[]{"2", DLock.getInstanceId(), task});
        try {
            IFormView busy = runTasks(task);
            assertEquals("error: 已有任务正在执行中，请等待任务执行完成后再操作。", lastNotice(busy));
            assertEquals("2", status(task));
            // Same running status under an instance id that is not live.
            DB.execute(SYS, update, new Object[]{"2", "gone-node", task});
            taskList();
            // Opening the list resets the task to "0".
            assertEquals("0", status(task));
        } finally {
            // Puts the task back to failed if it is still "1" or "2", so it is not left as running
            // for later runs.
            DB.execute(SYS, "update t_privacy_task set ftask_status='4' where fid=? and ftask_status in ('1','2')", new Object[]{task});
        }
    }

    @Test
    void publishSyncsAuthorityUsersAndDropsRemovedOnes() {
        // A fresh user row whose id later replaces user 1 in the entry.
        long user = DB.genLongId("t_sec_user");
        DB.execute(SYS, "insert into t_sec_user(fid,fnumber,fname) values(?,?,?)", new Object[]{user, "u" + user, "审计员"});
        IFormView scheme = openScheme(null);
        FormHost.setValue(scheme, "fscheme_code", "S" + user);
        scheme.getModel().createNewEntryRow("desenauthority");
        FormHost.setValue(scheme, "usertype", "0", 0);
        // Starts the authority entry with user id 1.
        FormHost.setValue(scheme, "userfields", new Object[]{1L}, 0);
        FormHost.setValue(scheme, "usertext", "管理员", 0);
        FormHost.setValue(scheme, "authorityfieldident", "phone", 0);
        FormHost.setValue(scheme, "formpolicy", "PLAINTEXT", 0);
        assertTrue(FormHost.invokeOperation(scheme, "savesplittask").isSuccess());
        Object schemeId = scheme.getModel().getDataEntity().getPkValue();
        Object entryId = scheme.getModel().getEntryRowEntity("desenauthority", 0).getPkValue();
        // The publish wrote one permitted-user row for user 1, type 0, no role.
        assertEquals("[1|0|]", users(entryId));

        IFormView again = openScheme(schemeId);
        FormHost.setValue(again, "userfields", new Object[]{user}, 0);
        FormHost.setValue(again, "usertext", "审计员", 0);
        assertTrue(FormHost.invokeOperation(again, "savesplittask").isSuccess());
        // The replaced user took over the same entry row; user 1's row is gone.
        assertEquals("[" + user + "|0|]", users(entryId));

        // A role added beside the kept user keeps that user; publishing the reopened entry again keeps both.
        String role = "R" + user;
        // A role row that the permroles field can reference by id.
        DB.execute(SYS, "insert into t_perm_role(fid,fnumber,fname) values(?,?,?)", new Object[]{role, role, "审计角色"});
        IFormView withRole = openScheme(schemeId);
        FormHost.setValue(withRole, "permroles", new Object[]{role}, 0);
        assertTrue(FormHost.invokeOperation(withRole, "savesplittask").isSuccess());
        // The role is stored as its own row, with 0 as its base data id.
        assertEquals("[" + user + "|0|, 0|0|" + role + "]", users(entryId));
        assertTrue(FormHost.invokeOperation(openScheme(schemeId), "savesplittask").isSuccess());
        // Publishing unchanged data neither duplicates nor drops either row.
        assertEquals("[" + user + "|0|, 0|0|" + role + "]", users(entryId));
    }
}
