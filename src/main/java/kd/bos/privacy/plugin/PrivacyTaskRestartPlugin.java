/*
 * Checks that a privacy task may be restarted and then starts it again. Before the transaction,
 * the operation is cancelled unless exactly one row is selected, that row's task loads through
 * PrivacyDataTools, and its status is 4. After the transaction, the task is loaded again by the
 * first selected row's id and pushed to WatchTask as a TaskExecute, and then WatchTask runs. A
 * load failure at that stage is only logged.
 */
package kd.bos.privacy.plugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.privacy.task.BaseTask;
import kd.bos.privacy.task.TaskExecute;
import kd.bos.privacy.task.WatchTask;
import kd.bos.privacy.utils.PrivacyDataTools;

public class PrivacyTaskRestartPlugin extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(PrivacyTaskRestartPlugin.class);
    private StringBuffer saveInfo = new StringBuffer();

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // 无需实现
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] entities = e.getDataEntities();
        BaseTask base = null;
        if (entities.length <= 0) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("请选择需要重启的任务。", "PrivacyTaskRestartPlugin_0", "bos-privacy-plugin"));
            return;
        }
        if (entities.length > 1) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("只能重启一条任务。", "PrivacyTaskRestartPlugin_1", "bos-privacy-plugin"));
            return;
        }
        if (entities.length == 1) {
            // Any failure while loading, including an id that is not a Long, cancels the operation
            // with a generic message. The details go only to the log.
            try {
                base = PrivacyDataTools.getTaskByPrimaryKey((Long) entities[0].get("id"));
            } catch (Throwable ex) {
                logger.error("重启任务遇到问题,请检查!" + PrivacyDataTools.buildErrorInfo(ex));
                e.setCancel(true);
                e.setCancelMessage(ResManager.loadKDString("当前任务重启失败，请联系管理员处理。", "PrivacyTaskRestartPlugin_2", "bos-privacy-plugin"));
                return;
            }
            // 仅状态为 4（失败）的任务可重启
            if (base.getTaskStatus() != 4) {
                e.setCancel(true);
                e.setCancelMessage(ResManager.loadKDString("仅支持重启失败的任务。", "PrivacyTaskRestartPlugin_3", "bos-privacy-plugin"));
                return;
            }
        }

    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        List<ExtendedDataEntity> select = e.getSelectedRows();
        BaseTask base = null;
        if (select.size() <= 0) {
            return;
        }
        try {
            // The two callbacks share no state, so the task is read again here. Only the first
            // selected row is used, and the check before the transaction limits the selection to
            // one row.
            base = PrivacyDataTools.getTaskByPrimaryKey((Long) select.get(0).getValue("id"));
        } catch (Throwable ex) {
            logger.error("重启任务遇到问题,请检查!" + PrivacyDataTools.buildErrorInfo(ex));
            return;
        }
        // executeTask takes no argument, so the task reaches it only through the push made just
        // before.
        WatchTask.pushTask(new TaskExecute(base));
        WatchTask.executeTask();
    }


}
