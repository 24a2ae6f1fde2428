/*
 * Tests the privacy upgrade setup page and the two scheduled jobs that carry the upgrade out and
 * then watch its tasks. The setup page checks its input and creates a job with a one-shot
 * schedule. The upgrade job turns template tags of type 1 into scheme configs and encryption
 * tasks, then creates a monitor job with the task ids, and the monitor job sends messages when a
 * listed task has failed. Tests create jobs through ScheduleServiceHelper, run them at once with
 * JobRunner and read results with plain SQL. Every template tag is retired in a finally block so
 * later job runs skip it. The upgrade job's distributed lock is shared state that one test holds
 * on purpose.
 */
package kd.bos.privacy.plugin.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.mvc.form.FormHost;
import kd.bos.mvc.form.FormView;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.server.JobRunner;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

/** The upgrade setup page, the upgrade job and the monitor job. */
class PrivacyUpgradeTest {
    private static final DBRoute R = DBRoute.basedata;
    /**
     * The lock the upgrade job takes; tests read it to check it was released and hold it to act as
     * a run already in progress.
     */
    private static final String LOCK_KEY = "tenant1_account1_privacy_autoupgrade_job";

    static long id() {
        return DB.genLongId("upgradetest");
    }

    static long user(String name) {
        // Saves a user with a unique number and returns the generated pk, which serves as
        // notifierId so jobs and messages can be found by it.
        DynamicObject u = BusinessDataServiceHelper.newDynamicObject("bos_user");
        u.set("number", "upg" + id());
        u.set("name", name);
        SaveServiceHelper.save(new DynamicObject[]{u});
        return (Long) u.getPkValue();
    }

    /** A template tag of type 1 whose field entry names each table.column given. */
    static DynamicObject tag(String... tableColumns) {
        DynamicObject tag = BusinessDataServiceHelper.newDynamicObject("privacy_data_tags_temp");
        tag.set("fnumber", "UPGTAG" + id());
        tag.set("fname", "升级模板");
        tag.set("type", "1");
        DynamicObjectCollection fields = tag.getDynamicObjectCollection("t_privacy_data_field_temp");
        for (String tc : tableColumns) {
            DynamicObject f = fields.addNew();
            // Each argument must contain a dot: the part before it becomes the table name, and the
            // part after becomes both field name and ident.
            f.set("ftable_name", tc.split("\\.")[0]);
            f.set("ffield_name", tc.split("\\.")[1]);
            f.set("ffield_ident", tc.split("\\.")[1]);
            f.set("ffield_type", "1");
            f.set("fentity_number", "upg_demo");
        }
        SaveServiceHelper.save(new DynamicObject[]{tag});
        return tag;
    }

    /** Later runs of the upgrade job leave the tag alone. */
    static void retire(DynamicObject tag) {
        // A direct update to type '2', which the upgrade job does not select.
        DB.execute(R, "update t_privacy_data_tags_temp set ftype = '2' where fid = ?", new Object[]{tag.getPkValue()});
    }

    /**
     * Stores a job with the task class name and params and returns its id for JobRunner.runJob.
     */
    static String job(Class<?> taskClass, Map<String, Object> params) {
        JobInfo job = new JobInfo();
        job.setTaskClassname(taskClass.getName());
        job.setParams(params);
        return ScheduleServiceHelper.createJob(job);
    }

    /**
     * At least two extra arguments are required; only the first pair is used, keyed by the string
     * form of the first.
     */
    static Map<String, Object> params(long notifier, String channels, Object... more) {
        Map<String, Object> p = new HashMap<>();
        p.put("notifierId", notifier);
        p.put("msgChannels", channels);
        p.put(more[0].toString(), more[1]);
        return p;
    }

    /** notify type + title of each message the user got. */
    static List<String> messages(long userId) {
        // Each entry joins notify type, title and content with "|"; ordering by fid puts the
        // earliest message first.
        return DB.query(R, "select fnotifytype, ftitle, fcontent from t_msg_message where fuserid = ? order by fid",
                new Object[]{userId}, rs -> {
                    List<String> l = new ArrayList<>();
                    while (rs.next()) {
                        l.add(rs.getString(1) + "|" + rs.getString(2) + "|" + rs.getString(3));
                    }
                    return l;
                });
    }

    /**
     * Returns the first row's columns as strings, or null when nothing matched, so tests can
     * assert absence with assertNull.
     */
    static String[] row(String sql, Object... params) {
        return DB.query(R, sql, params, rs -> {
            if (!rs.next()) {
                return null;
            }
            String[] r = new String[rs.getMetaData().getColumnCount()];
            for (int i = 0; i < r.length; i++) {
                r[i] = rs.getString(i + 1);
            }
            return r;
        });
    }

    static String lastNotification(FormView v) {
        // Returns "" when nothing was shown, so startsWith and contains never run on null.
        return v.getNotifications().isEmpty() ? "" : v.getNotifications().get(v.getNotifications().size() - 1).toString();
    }

    @Test
    void setupPageSchedulesTheUpgradeJob() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("privacy_upgrade");
        FormView view = (FormView) FormHost.open(p);
        ComboEdit channels = view.getControl("msgchannels");
        List<String> values = new ArrayList<>();
        for (ComboItem item : channels.getComboItems()) {
            values.add(item.getValue());
        }
        // The channels combo offers email and sms, and both start selected, stored as
        // ",email,sms," with a leading and trailing comma.
        assertEquals(Arrays.asList("email", "sms"), values);
        assertEquals(",email,sms,", view.getModel().getValue("msgchannels"));
        List<String> schemes = new ArrayList<>();
        for (ComboItem item : ((ComboEdit) view.getControl("algorithm")).getComboItems()) {
            schemes.add(item.getValue());
        }
        // The algorithm combo lists 1001 and 1002 but not 1003, defaults to 1001 and stays hidden.
        assertTrue(schemes.containsAll(Arrays.asList("1001", "1002")) && !schemes.contains("1003"), schemes.toString());
        assertEquals("1001", String.valueOf(view.getModel().getValue("algorithm")));
        assertFalse(view.isVisible("algorithm"));
        DateTimeEdit starttime = view.getControl("starttime");
        assertTrue(starttime.isMustInput() && starttime.getMaxDate().after(starttime.getMinDate()));

        FormHost.click(view, "btnok");
        // Confirming without a start time only shows a tip asking for it.
        assertTrue(lastNotification(view).contains("请填写”启动时间“"), lastNotification(view));
        long notifier = user("升级通知人");
        FormHost.setValue(view, "notifier", notifier);
        // harmless mistake: a start time sooner than 10 minutes from now
        FormHost.setValue(view, "starttime", new Date(System.currentTimeMillis() + 60000L));
        FormHost.click(view, "btnok");
        // A start one minute ahead is rejected with an error and the page stays open.
        assertTrue(lastNotification(view).startsWith("error: 启动时间需要不能早于"), lastNotification(view));
        assertFalse(view.isClosed());
        String jobSql = "select fid, fparams, ftaskclassname from t_sch_job where fparams like ?";
        // Matches the job's JSON params by this notifier's id, so the query finds only the job
        // made here; none exists yet.
        String like = "%\"notifierId\":" + notifier + "%";
        assertNull(row(jobSql, like));

        // An hour ahead passes the check; the page closes and the desktop shows the success
        // notice.
        Date start = new Date(System.currentTimeMillis() + 3600000L);
        FormHost.setValue(view, "starttime", start);
        FormHost.click(view, "btnok");
        assertTrue(view.isClosed());
        assertTrue(lastNotification(FormHost.desktop()).startsWith("success: 配置已完成"));
        String[] job = row(jobSql, like);
        assertEquals(PrivacyUpgradeJob.class.getName(), job[2]);
        JSONObject params = JSON.parseObject(job[1]);
        // The saved channels drop the surrounding commas, so ",email,sms," becomes "email,sms".
        assertEquals("email,sms", params.getString("msgChannels"));
        assertEquals("1001", params.getString("algorithm"));
        String[] plan = row("select fid, fenable, fcronexpression from t_sch_schedule where fjobid = ?", job[0]);
        assertEquals("1", plan[1]);
        // The cron fields are second, minute, hour, day, month, ? and year, so the schedule fires
        // once at the chosen start time.
        assertEquals(new SimpleDateFormat("ss mm HH dd MM ? yyyy").format(start), plan[2]);
        // An app log entry whose description ends with the schedule id records the createSchedule
        // step.
        assertEquals("createSchedule", row("select fopname from t_log_app where fbizobjid = 'privacy_upgrade'"
                + " and fopdescription like ?", "%" + plan[0])[0]);
    }

    @Test
    void upgradeJobEncryptsTheTemplateFieldsAndTheMonitorReportsAFailedTask() {
        // A unique table per run, so the job's encryption task always meets a fresh table.
        String table = "t_upg_demo" + id();
        DB.execute(R, "create table " + table + " (fid bigint primary key, fphone varchar(500))", new Object[0]);
        DB.execute(R, "insert into " + table + " values (1, '13800000000'), (2, '')", new Object[0]);
        // the second field names a table that does not exist, so its task fails
        DynamicObject tag = tag(table + ".fphone", "t_upg_missing.fphone");
        long notifier = user("升级通知人");
        try {
            JobRunner.runJob(job(PrivacyUpgradeJob.class, params(notifier, "email,sms", "algorithm", "1001")));
        } finally {
            retire(tag);
        }
        // The job names the scheme config after the tag, with the tag number as scheme code.
        String[] scheme = row("select fid, fscheme_name from t_privacy_scheme_config where fscheme_code = ?",
                tag.getString("fnumber"));
        assertEquals("升级模板", scheme[1]);
        // The encryption rows take the algorithm from the job's "algorithm" param.
        assertEquals("1001", row("select max(fencrypt_algorithm) from t_privacy_scheme_encrypt where fid = ?", scheme[0])[0]);
        String[] ok = row("select fid, ftask_status, ftask_type from t_privacy_task where fschemeid = ? and ftable_name = ?",
                scheme[0], table);
        // Status '3' marks the task that ran and '4' the one whose table is missing; the monitor
        // test uses these same two values.
        assertEquals("3", ok[1]);
        assertEquals("1", ok[2]);
        assertEquals("4", row("select ftask_status from t_privacy_task where fschemeid = ? and ftable_name = ?",
                scheme[0], "t_upg_missing")[0]);
        // The upgrade job sends no message itself even though a task failed.
        assertTrue(messages(notifier).isEmpty());

        // It instead creates a monitor job for the same notifier, with the same channels and a
        // JSON array holding both task ids.
        String[] monitor = row("select fid, fparams from t_sch_job where ftaskclassname = ? and fparams like ?",
                PrivacyUpgradeMonitorJob.class.getName(), "%\"notifierId\":" + notifier + "%");
        JSONObject params = JSON.parseObject(monitor[1]);
        assertEquals("email,sms", params.getString("msgChannels"));
        assertEquals(2, JSON.parseArray(params.getString("taskIds")).size());
        assertTrue(params.getString("taskIds").contains(ok[0]));
    }

    @Test
    void upgradeJobFailureIsMessagedAndABusyLockSkipsTheRun() {
        DynamicObject tag = tag("t_upg_any.fphone");
        long notifier = user("失败通知人");
        try {
            // an encryption scheme that does not exist fails the publish probe
            JobRunner.runJob(job(PrivacyUpgradeJob.class, params(notifier, "email,,sms", "algorithm", "999")));
            // A failed probe leaves no scheme config behind and releases the lock.
            assertNull(row("select fid from t_privacy_scheme_config where fscheme_code = ?", tag.getString("fnumber")));
            assertNull(DLock.getLockInfo(LOCK_KEY));
            List<String> msgs = messages(notifier);
            // The empty entry in "email,,sms" is skipped, so one message arrives per real channel.
            assertEquals(2, msgs.size());
            assertTrue(msgs.get(0).startsWith("email|隐私方案升级失败提醒|失败通知人 您好。"), msgs.get(0));
            // The message content carries the trace id of the current request.
            assertTrue(msgs.get(0).contains("错误标识：" + RequestContext.get().getTraceId()));

            // harmless mistake: another run holds the lock
            DLock running = DLock.create(LOCK_KEY, "T-RUNNING");
            assertTrue(running.tryLock());
            PrivacyUpgradeJob task = new PrivacyUpgradeJob();
            String taskId = "T" + id();
            task.setTaskId(taskId);
            try {
                // Calling execute directly, not through JobRunner, lets the test set the task id
                // and read isStop afterwards.
                task.execute(RequestContext.get(), params(notifier, "email", "algorithm", "1001"));
            } finally {
                running.unlock();
            }
            // The job stops itself and logs skiptask with a description of the task id, a colon
            // and JSON naming both task ids; parsing starts at the first '{'.
            assertTrue(task.isStop());
            String detail = row("select fopdescription from t_log_app where fopname = 'skiptask' and fopdescription like ?",
                    taskId + ":%")[0];
            JSONObject json = JSON.parseObject(detail.substring(detail.indexOf('{')));
            assertEquals("T-RUNNING", json.getString("runningTaskId"));
            assertEquals(taskId, json.getString("currentTaskId"));
            // A skipped run creates no scheme config and sends no new messages.
            assertNull(row("select fid from t_privacy_scheme_config where fscheme_code = ?", tag.getString("fnumber")));
            assertEquals(2, messages(notifier).size());
        } finally {
            retire(tag);
        }
    }

    @Test
    void monitorJobMessagesOnlyWhenATaskFailed() {
        long notifier = user("监控通知人");
        long done = id();
        long failed = id();
        // Both tasks start in status '3', so the first run has nothing to report.
        DB.execute(R, "insert into t_privacy_task(fid, ftask_status) values (?, '3'), (?, '3')", new Object[]{done, failed});
        String jobId = job(PrivacyUpgradeMonitorJob.class,
                params(notifier, "email,sms", "taskIds", JSON.toJSONString(Arrays.asList(done, failed))));
        // harmless mistake: no listed task failed
        JobRunner.runJob(jobId);
        assertTrue(messages(notifier).isEmpty());
        DB.execute(R, "update t_privacy_task set ftask_status = '4' where fid = ?", new Object[]{failed});
        // After one task is set to '4', the same job runs again and sends one message per channel,
        // the second by sms.
        JobRunner.runJob(jobId);
        List<String> msgs = messages(notifier);
        assertEquals(2, msgs.size());
        assertTrue(msgs.get(1).startsWith("sms|隐私方案升级失败提醒|监控通知人 您好。"), msgs.get(1));
    }
}
