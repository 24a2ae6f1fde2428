/*
 * Starts privacy tasks inside the operation transaction. It collects the selected task ids and
 * loads only tasks whose status is allowed. It updates their status through PrivacyTaskUtils, then
 * queues each one on WatchTask and starts execution once. If nothing is loaded, it adds an error
 * instead, which PrivacyTaskListPlugin.afterDoOperation shows in place of its success message.
 */
package kd.bos.privacy.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.privacy.task.BaseTask;
import kd.bos.privacy.task.TaskExecute;
import kd.bos.privacy.task.WatchTask;
import kd.bos.privacy.utils.PrivacyTaskUtils;

public class PrivacyTaskPublishPlugin extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(PrivacyTaskPublishPlugin.class);


    private static final String BOS_PRIVACY_PLUGIN = "bos-privacy-plugin";

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] entities = e.getDataEntities();
        String operationKey = e.getOperationKey();
        // With no selected entities, nothing is loaded or queued and no error is added.
        if (entities.length <= 0) {
            return;
        }
        List<Long> idList = new ArrayList<>(10);
        for (DynamicObject dataEntity : entities) {
            idList.add((Long) dataEntity.getPkValue());
        }

        // Failed tasks (4) are always eligible. Pending tasks (0) are eligible only for
        // btnpublish, so any other operation key retries failed tasks only.
        List<String> taskStatus = new ArrayList<>(2);
        // 失败
        taskStatus.add(String.valueOf(4));
        // 发布
        if (StringUtils.equals("btnpublish", operationKey)) {
            taskStatus.add(String.valueOf(0));
        }

        // 按任务id和状态获取任务数据
        List<BaseTask> allTaskData = PrivacyTaskUtils.getAllTaskDataByTaskId(idList, taskStatus);

        // The error is added at Error level to the operation result, where the list plugin reads
        // it from getAllErrorInfo.
        if (CollectionUtils.isEmpty(allTaskData)) {
            final String message =
                    ResManager.loadKDString("没有可执行的数据。", "PrivacyTaskPublishPlugin_0", BOS_PRIVACY_PLUGIN);
            final OperateErrorInfo errorInfo = new OperateErrorInfo();
            errorInfo.setLevel(ErrorLevel.Error);
            errorInfo.setMessage(message);
            this.getOperationResult().getAllErrorInfo().add(errorInfo);
            return;
        }

        // 更新任务状态
        List<Long> taskIdList = allTaskData.stream().map(BaseTask::getTaskId).collect(Collectors.toList());
        // The status update covers only the ids that were actually loaded, not every selected id.
        PrivacyTaskUtils.updatePrivacyTaskStatus(taskIdList);

        // 提交任务并执行
        for (BaseTask baseTask : allTaskData) {
            // All tasks are queued first and executeTask is called once afterwards.
            WatchTask.pushTask(new TaskExecute(baseTask));
        }
        WatchTask.executeTask();
    }
}
