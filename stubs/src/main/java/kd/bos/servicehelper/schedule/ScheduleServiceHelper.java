// Stand-in for the host platform: ScheduleServiceHelper, jobs and plans stored in t_sch_job and t_sch_schedule.
package kd.bos.servicehelper.schedule;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.PlanInfo;

public class ScheduleServiceHelper {
    /** Stores the job and returns its id (a new one when the job has none). */
    public static String createJob(JobInfo job) {
        String id = job.getId() == null || job.getId().isEmpty() ? String.valueOf(DB.genLongId("t_sch_job")) : job.getId();
        DB.execute(DBRoute.basedata, "INSERT INTO t_sch_job (fid, fnumber, fname, fjobtype, fappid, ftaskdefineid,"
                        + " ftaskclassname, fparams, frunbyuserid, fconcurrent) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                new Object[]{id, job.getNumber(), job.getName(), job.getJobType() == null ? null : job.getJobType().name(),
                        job.getAppId(), job.getTaskDefineId(), job.getTaskClassname(),
                        job.getParams() == null ? null : JSON.toJSONString(job.getParams()), job.getRunByUserId(),
                        job.isRunConcurrently()});
        return id;
    }

    /** Stores the plan and returns its id. */
    public static String createPlan(PlanInfo plan) {
        String id = plan.getId() == null || plan.getId().isEmpty() ? String.valueOf(DB.genLongId("t_sch_schedule")) : plan.getId();
        DB.execute(DBRoute.basedata, "INSERT INTO t_sch_schedule (fid, fjobid, fnumber, fname, frepeatmode, fstarttime,"
                        + " fendtime, fcronexpression, fenable) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                new Object[]{id, plan.getJobId(), plan.getNumber(), plan.getName(),
                        plan.getRepeatMode() == null ? null : plan.getRepeatMode().name(), time(plan.getStartTime()),
                        time(plan.getEndTime()), plan.getCronExpression(), plan.isEnable()});
        return id;
    }

    public static void enableSchedule(List<String> planIds) {
        for (String planId : planIds) {
            int n = DB.update(DBRoute.basedata, "UPDATE t_sch_schedule SET fenable = '1' WHERE fid = ?", new Object[]{planId});
            if (n == 0) {
                throw new IllegalArgumentException("schedule plan not found: " + planId);
            }
        }
    }

    private static Timestamp time(Calendar time) {
        return time == null ? null : new Timestamp(time.getTimeInMillis());
    }
}
