/*
 * Scheduled check that loads the privacy tasks listed in the taskIds JSON parameter and, if any
 * has status "4", sends the notifier a failure reminder on each listed message channel. Nothing
 * happens when no task has that status. Channels come from a comma-separated parameter; when they
 * yield no message, it only logs.
 */
package kd.bos.privacy.plugin.upgrade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.message.api.IMessageCenterService;

public class PrivacyUpgradeMonitorJob extends AbstractTask {
    private static final Log log = LogFactory.getLog(PrivacyUpgradeMonitorJob.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        List<String> msgChannels = new ArrayList<>(3);
        String channels = (String) map.get("msgChannels");
        String[] channel = channels.split(",");
        // split returns an empty array only when the string holds nothing but commas, e.g. ","; an
        // empty string gives one empty element, which is kept as a channel.
        if (channel.length > 0) {
            Collections.addAll(msgChannels, channel);
        }
        Long notifierId = Long.parseLong(map.get("notifierId").toString());
        // 查异常任务
        List<Object> taskIds = SerializationUtils.fromJsonStringToList((String) map.get("taskIds"), Object.class);
        // Tasks are loaded through the t_privacy_task entity type, so ids not found there simply
        // yield fewer objects.
        DynamicObject[] taskObjs =
                BusinessDataServiceHelper.load(taskIds.toArray(), EntityMetadataCache.getDataEntityType("t_privacy_task"));
        boolean error = false;
        for (DynamicObject obj : taskObjs) {
            // One task with status "4" is enough to notify, so the loop stops at the first one and
            // the rest are not examined.
            if ("4".equals(obj.getString("ftask_status"))) {
                error = true;
                break;
            }
        }
        if (error) {
            //通知 负责人
            DynamicObject user = BusinessDataServiceHelper.loadSingle(notifierId, "bos_user", "name");
            String content = ResManager.loadKDString("%s 您好。\n" +
                            "        隐私方案执行的加解密任务处理失败了，为了避免影响用户的正常使用，请登录平台进入【系统服务云-安全管理-隐私管理-数据处理】模块进行处理，谢谢。",
                    "PrivacyUpgradeMonitorJob_0", "bos-privacy-plugin", user == null ? notifierId : user.getString("name"));

            List<Long> receiverIds = new ArrayList<>(1);
            receiverIds.add(notifierId);
            List<MessageInfo> msgs = new ArrayList<>(msgChannels.size());
            // Blank channel entries are not skipped here; each entry, even an empty one, becomes
            // one message.
            for (String type : msgChannels) {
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
            // msgs is empty only when the channel list is empty, which happens when the parameter
            // held nothing but commas.
            if (!msgs.isEmpty()) {
                IMessageCenterService messageCenterService = ServiceFactory.getService(IMessageCenterService.class);
                messageCenterService.batchSendMessages(msgs);
            } else {
                log.info("msgChannels is empty");
            }
        }
    }
}
