/*
 * Scheduled task that runs privacy data handling for every tag of type 1 in
 * privacy_data_tags_temp, guarded by a distributed lock scoped to tenant and account. Once the
 * lock is taken, it builds a TaskContainer with the notifier and message channels, adds one
 * SingleHandler per tag using the configured algorithm, and runs it. Any exception is logged and
 * turned into a failure message sent to the notifier on each listed channel. The lock is released
 * in finally; when another run holds it, this run is recorded as skipped and stopped.
 */
package kd.bos.privacy.plugin.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.message.api.IMessageCenterService;

public class PrivacyUpgradeJob extends AbstractTask {
    private static final Log log = LogFactory.getLog(PrivacyUpgradeJob.class);

    @Override
    public void execute(RequestContext rc, Map<String, Object> map) throws KDException {
        String key = String.format("%s_%s_%s", rc.getTenantId(), rc.getAccountId(), "privacy_autoupgrade_job");
        // The task id is stored as the lock description, which the skip branch later reads back as
        // the running task id.
        DLock lock = DLock.create(key, String.valueOf(taskId));
        log.info("PrivacyUpgradeJob:  begin upgrade");
        // notifierId is read before the lock is taken, so a missing or non-numeric value throws
        // here with no lock held and no failure message sent.
        Long notifierId = Long.parseLong(String.valueOf(map.get("notifierId")));
        if (lock.tryLock()) {
            String msgChannels = (String) map.get("msgChannels");
            try {
                QFilter typeFilter = new QFilter("type", "=", "1");
                QFilter[] filters = {typeFilter};
                List<Object> tagIds = QueryServiceHelper.queryPrimaryKeys("privacy_data_tags_temp", filters,
                        "id", -1);
                // With no type-1 tags nothing runs and no message is sent.
                if (!tagIds.isEmpty()) {
                    TaskContainer taskContainer = new TaskContainer(notifierId, (String) map.get("msgChannels"));
                    for (Object tagId : tagIds) {
                        // The cast expects the primary keys to come back as Long values.
                        SingleHandler singleHandler = new SingleHandler((Long) tagId, (String) map.get("algorithm"));
                        taskContainer.addAnalyzer(singleHandler);
                    }
                    taskContainer.run();
                }
            } catch (Exception e) {
                log.error(e);
                // If the user cannot be loaded, the greeting falls back to the raw notifier id.
                DynamicObject user = BusinessDataServiceHelper.loadSingle(notifierId, "bos_user", "name");
                String content = ResManager.loadKDString(
                        "%1$s 您好。\n" +
                                "    隐私方案任务创建失败了，需要联系相关技术人员分析处理后，使用administrator账号登录后再次确认，谢谢。\n" +
                                "    错误标识：%2$s。", "PrivacyUpgradeJob_1", "bos-privacy-plugin",
                        user == null ? notifierId : user.getString("name"), rc.getTraceId());
                List<Long> receiverIds = new ArrayList<>(1);
                receiverIds.add(notifierId);
                List<MessageInfo> msgs = new ArrayList<>(3);
                // Blank entries, e.g. the middle one in "email,,sms", are skipped; the same
                // content goes out once per remaining channel.
                for (String type : msgChannels.split(",")) {
                    if (StringUtils.isBlank(type)) {
                        continue;
                    }
                    MessageInfo info = new MessageInfo();
                    info.setType("message");
                    info.setContent(content);
                    info.setUserIds(receiverIds);
                    info.setNestAppid("privacy");
                    info.setSource("privacy");
                    info.setSenderId(RequestContext.get().getCurrUserId());
                    info.setTitle(ResManager.loadKDString("隐私方案升级失败提醒", "PrivacyUpgradeMonitorJob_1", "bos-privacy-plugin"));
                    info.setTag(ResManager.loadKDString("隐私中心", "PrivacyUpgradeMonitorJob_2", "bos-privacy-plugin"));
                    info.setNotifyType(type);
                    msgs.add(info);
                }
                IMessageCenterService messageCenterService = ServiceFactory.getService(IMessageCenterService.class);
                messageCenterService.batchSendMessages(msgs);
            } finally {
                // Reached whether the run succeeded, failed, or the failure notice itself threw.
                lock.unlock();
            }
        } else {
            // The holder's description is its task id, stored when that run created the lock.
            DLockInfo lockInfo = DLock.getLockInfo(key);
            Map<String, Object> detail = new HashMap<>(3);
            detail.put("msg", ResManager.loadKDString("已有任务运行，当前任务跳过", "PrivacyUpgradeJob_0", "bos-privacy-implement"));
            detail.put("runningTaskId", lockInfo.getDesc());
            detail.put("currentTaskId", taskId);
            UpgradeUtils.addOpLog("t_privacy_scheme_config", "skiptask", taskId, SerializationUtils.toJsonString(detail));
            // stop() ends this task after the skip has been logged.
            stop();
        }
    }
}
