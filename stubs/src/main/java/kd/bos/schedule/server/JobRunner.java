// Stand-in for the host platform: the scheduler's executor; runs the task class of a stored job (t_sch_job) when asked.
package kd.bos.schedule.server;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.schedule.executor.AbstractTask;

public class JobRunner {
    /** Runs the job a stored plan fires; returns the run's task id. */
    public static String runPlan(String planId) {
        String jobId = DB.query(DBRoute.basedata, "SELECT fjobid FROM t_sch_schedule WHERE fid = ?", new Object[] {planId},
                rs -> rs.next() ? rs.getString(1) : null);
        if (jobId == null) {
            throw new IllegalArgumentException("schedule plan not found: " + planId);
        }
        return runJob(jobId);
    }

    /** Creates the job's task class, gives it a new task id and executes it as the job's run-by user with its parameters. */
    public static String runJob(String jobId) {
        String[] job = DB.query(DBRoute.basedata, "SELECT ftaskclassname, fparams, frunbyuserid FROM t_sch_job WHERE fid = ?",
                new Object[] {jobId}, rs -> rs.next() ? new String[] {rs.getString(1), rs.getString(2), rs.getString(3)} : null);
        if (job == null) {
            throw new IllegalArgumentException("job not found: " + jobId);
        }
        Map<String, Object> params = new HashMap<>();
        if (job[1] != null && !job[1].trim().isEmpty()) {
            params.putAll(JSON.parseObject(job[1]));
        }
        AbstractTask task;
        try {
            task = (AbstractTask) Class.forName(job[0]).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create task class " + job[0] + " of job " + jobId, e);
        }
        String taskId = String.valueOf(DB.genLongId("t_sch_task"));
        task.setTaskId(taskId);
        RequestContext rc = RequestContext.get();
        long caller = rc.getCurrUserId();
        if (job[2] != null) {
            rc.setCurrUserId(Long.parseLong(job[2].trim()));
        }
        try {
            task.execute(rc, params);
        } finally {
            rc.setCurrUserId(caller);
        }
        return taskId;
    }
}
