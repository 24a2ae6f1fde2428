/*
 * Collects the SingleHandler of each template tag that PrivacyUpgradeJob finds, for one upgrade run
 * that reports to the notifier on the given message channels. run publishes every tag, starts the
 * tasks the publishes created (marked running and queued as the task list's publish does) and, when
 * there are any, schedules a one-shot PrivacyUpgradeMonitorJob 30 minutes later with the notifier,
 * channels and the task ids as a JSON list. Any failure is thrown to the caller.
 */
package kd.bos.privacy.plugin.upgrade;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.privacy.task.BaseTask;
import kd.bos.privacy.task.TaskExecute;
import kd.bos.privacy.task.WatchTask;
import kd.bos.privacy.utils.PrivacyTaskUtils;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.api.RepeatModeEnum;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public class TaskContainer {
    private final Long notifierId;
    private final String msgChannels;
    private final List<SingleHandler> handlers = new ArrayList<>(8);

    public TaskContainer(Long notifierId, String msgChannels) {
        this.notifierId = notifierId;
        this.msgChannels = msgChannels;
    }

    public void addAnalyzer(SingleHandler handler) {
        handlers.add(handler);
    }

    public void run() throws Exception {
        List<Long> taskIds = new ArrayList<>(8);
        for (SingleHandler handler : handlers) {
            taskIds.addAll(handler.handle());
        }
        if (taskIds.isEmpty()) {
            return;
        }
        List<String> taskStatus = new ArrayList<>(1);
        taskStatus.add("0");
        List<BaseTask> tasks = PrivacyTaskUtils.getAllTaskDataByTaskId(taskIds, taskStatus);
        List<Long> startIds = new ArrayList<>(tasks.size());
        for (BaseTask task : tasks) {
            startIds.add(task.getTaskId());
        }
        PrivacyTaskUtils.updatePrivacyTaskStatus(startIds);
        for (BaseTask task : tasks) {
            WatchTask.pushTask(new TaskExecute(task));
        }
        WatchTask.executeTask();
        scheduleMonitor(taskIds);
    }

    private void scheduleMonitor(List<Long> taskIds) {
        Map<String, Object> params = new HashMap<>(3);
        params.put("notifierId", notifierId);
        params.put("msgChannels", msgChannels);
        params.put("taskIds", SerializationUtils.toJsonString(taskIds));
        String dateStr = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        JobInfo jobInfo = new JobInfo();
        jobInfo.setRunConcurrently(false);
        jobInfo.setJobType(JobType.BIZ);
        jobInfo.setTaskClassname(PrivacyUpgradeMonitorJob.class.getName());
        jobInfo.setParams(params);
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setName("PRI_MONITOR_" + dateStr);
        jobInfo.setNumber("PRI_MONITOR_" + dateStr);
        jobInfo.setAppId("bos");

        PlanInfo planInfo = new PlanInfo();
        planInfo.setJobId(ScheduleServiceHelper.createJob(jobInfo));
        planInfo.setName(jobInfo.getName());
        planInfo.setNumber(jobInfo.getNumber());
        planInfo.setRepeatMode(RepeatModeEnum.NONE);
        planInfo.setEnable(true);
        Calendar start = Calendar.getInstance();
        planInfo.setStartTime(start);
        Calendar fire = Calendar.getInstance();
        fire.add(Calendar.MINUTE, 30);
        planInfo.setEndTime(fire);
        planInfo.setCronExpression(new SimpleDateFormat("ss mm HH dd MM ? yyyy").format(fire.getTime()));
        ScheduleServiceHelper.createPlan(planInfo);
    }
}
