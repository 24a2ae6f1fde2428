/*
 * Backs the privacy-task list. It blocks publishing while any task has status 1 or 2, restarts one
 * failed task (status 4), and opens an error-log form for the "showerrorinfo" operation. Before
 * each data bind it moves tasks whose owning instance is no longer alive from running back to
 * status 0, so the publish guard does not stay blocked. While rows are packaged, it shows the
 * operation column only on failed rows and replaces entity numbers with entity names. Tasks are
 * rebuilt from t_privacy_task by getTaskByPrimaryKey and buildTask, which picks the concrete
 * BaseTask subtype from ftask_type.
 */
package kd.bos.privacy.plugin;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeBindDataEvent;
import kd.bos.form.events.BeforeBindDataListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListGridView;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.privacy.task.BaseTask;
import kd.bos.privacy.task.DecodeTask;
import kd.bos.privacy.task.EncodeTask;
import kd.bos.privacy.task.ExchangeTask;
import kd.bos.privacy.task.TaskExecute;
import kd.bos.privacy.task.WatchTask;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.xdb.mservice.ShardingMetadataService;

public class PrivacyTaskListPlugin extends AbstractListPlugin implements BeforeBindDataListener {
    /**
     * Written to only by getTaskByPrimaryKey, when a stored date cannot be parsed.
     */
    private static final Log logger = LogFactory.getLog(PrivacyTaskListPlugin.class);

    /**
     * Resource project name passed with every ResManager.loadKDString key in this class.
     */
    private static final String BOS_PRIVACY_PLUGIN = "bos-privacy-plugin";

    @Override
    public void registerListener(EventObject e) {
        // Without these listeners, beforeItemClick and itemClick would not fire for buttons on
        // either toolbar.
        addItemClickListeners("toolbarap", "advcontoolbarap");
        super.registerListener(e);
    }

    @Override
    public void initialize() {
        super.initialize();
        BillList billList = this.getControl("billlistap");
        // Registering this plugin as a BeforeBindDataListener is what makes beforeBindData run its
        // stale-instance reset each time the list binds.
        billList.addBeforeBindDataListener(this);
    }
    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        if (e.getOperateKey().equals("showerrorinfo")) {
            FormShowParameter showParameter = new FormShowParameter();
            BaseTask task = null;
            // Only the first successful primary key is used, so a multi-row selection shows the
            // log of one task; a null task, from a missing row or an unknown task type, silently
            // opens nothing.
            task = getTaskByPrimaryKey((Long) e.getOperationResult().getSuccessPkIds().get(0));
            if (task == null) {
                return;
            }
            showParameter.setFormId("privacy_error_log");
            // The form receives the stored error log plus the entity number and field name that
            // identify which field the task was processing.
            showParameter.setCustomParam("errorlogs", task.getErrorlogs());
            showParameter.setCustomParam("entity_number", task.getEntityNumber());
            showParameter.setCustomParam("field_name", task.getFieldName());
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            getView().showForm(showParameter);
        } else if (e.getOperateKey().equals("btnpublish")) {
            // Errors here include the "no executable data" error that PrivacyTaskPublishPlugin
            // adds. Messages are concatenated with no separator into one tip, and the framework's
            // own message is switched off so the text is not shown twice.
            List<OperateErrorInfo> errorResult = e.getOperationResult().getAllErrorInfo();
            StringBuilder sb = new StringBuilder();
            if (errorResult.size() > 0) {
                e.getOperationResult().setShowMessage(false);
                for (OperateErrorInfo opInfo : errorResult) {
                    sb.append(opInfo.getMessage());
                }
                this.getView().showTipNotification(sb.toString());
            } else {
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("迁移任务已经启动。", "PrivacyTaskListPlugin_0", BOS_PRIVACY_PLUGIN));
            }
        }
    }

    /**
     * 对查询到结果集的话，进行一些显示性质的维护
     */
    @Override
    public void packageData(PackageDataEvent pkEvent) {
        // Only the list operation column with key "listoperationcolumnap" is affected; other
        // columns pass through to the entity-name handling below.
        if (pkEvent.getSource() instanceof ListOperationColumnDesc
                && "listoperationcolumnap".equals(((ListOperationColumnDesc) pkEvent.getSource()).getKey())) {
            List<OperationColItem> opItems =(List<OperationColItem>) pkEvent.getFormatValue();
            String ftask_status = pkEvent.getRowData().getString("ftask_status");
            // Every item in the column follows one rule: visible only when the row's status is "4"
            // (failed), hidden otherwise. For example, a row with status "1" gets all items
            // hidden.
            for(OperationColItem item : opItems) {
                if(ftask_status.equals("4")) {
                    item.setVisible(true);
                    continue;
                }
                item.setVisible(false);
            }
        }  
        
        // The entityname cell is filled by looking up bos_entityinfo with the row's
        // fentity_number. A null lookup result is treated as the entity number being absent from
        // the row, so a tip is shown and the cell keeps its unformatted value.
        if ("entityname".equals(pkEvent.getColKey())) {
            final DynamicObject rowData = pkEvent.getRowData();
            final QueryConfigPrivacy entityConfig = new QueryConfigPrivacy("entityname", "fentity_number", "bos_entityinfo");
            final DynamicObject[] entityInfos = PrivacyPluginUtil.getPropertyNameByPropertyId(entityConfig, rowData);
            if (entityInfos == null) {
                this.getView().showTipNotification(ResManager.loadKDString("隐藏对象编码会导致对象名称查询的值为空，建议显示对象编码字段。",
                        "PrivacyTaskListPlugin_6", BOS_PRIVACY_PLUGIN));
                return;
            } else {
                // The display value is replaced only when the first match has a non-blank name; an
                // empty array or a blank name leaves the cell as it was.
                if (entityInfos != null && entityInfos.length > 0 && entityInfos[0] != null
                        && StringUtils.isNotBlank(entityInfos[0].getString("name"))) {
                    pkEvent.setFormatValue(entityInfos[0].getString("name"));
                }
            }
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // The check covers the whole t_privacy_task table, not the selected rows. Any task in
        // status 1 or 2 cancels the publish before the operation runs.
        if ("btnpublish".equals(evt.getItemKey())) {
            // 如果有执行的作业，则不能进行另一个发布
            QFilter filter = new QFilter("ftask_status", "in", new String[] {"1", "2"});
            boolean exists = QueryServiceHelper.exists("t_privacy_task", new QFilter[] {filter});
            if (exists) {
                this.getView().showErrorNotification(ResManager.loadKDString("已有任务正在执行中，请等待任务执行完成后再操作。",
                        "PrivacyTaskListPlugin_5", BOS_PRIVACY_PLUGIN));
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Only "btnchongqi" (restart) is handled here; every other key goes straight to
        // super.itemClick.
        ListGridView grid = null;
        ListSelectedRowCollection collection = null;
        switch (evt.getItemKey()) {
        case "btnchongqi":
            grid = this.getView().getControl("gridview");
            collection = ((IListView) this.getView()).getSelectedRows();
            // Restart accepts exactly one row: more than one, or none, shows an error and returns
            // without calling super.itemClick.
            if (collection.size() > 1) {
                this.getView().showErrorNotification(ResManager.loadKDString("只能选择一个失败的任务进行恢复。",
                        "PrivacyTaskListPlugin_1", BOS_PRIVACY_PLUGIN));
                return;
            } else if (collection.size() == 1) {
                BaseTask base = null;
                // The task is re-read from the database rather than taken from the grid, so the
                // status check below uses the stored value.
                base = getTaskByPrimaryKey((Long) collection.get(0).getPrimaryKeyValue());
                if (base == null) {
                    this.getView().showErrorNotification(ResManager.loadKDString("重启任务遇到问题,数据需要修复。",
                            "PrivacyTaskListPlugin_2", BOS_PRIVACY_PLUGIN));
                    return;
                } else if (base.getTaskStatus() != 4) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请选择一个状态为失败的任务进行恢复。",
                            "PrivacyTaskListPlugin_3", BOS_PRIVACY_PLUGIN));
                    return;
                }
                // Order matters: the task is queued first, then the XDB sharding config for its
                // table and py table is synced, and only then does WatchTask.executeTask start
                // processing the queue.
                WatchTask.pushTask(new TaskExecute(base));
                ShardingMetadataService.getInstance().syncPrivacyXDBConfig(base.getTableName(), base.getPyTableName());
                WatchTask.executeTask();
                // After a successful restart, control leaves the switch and still reaches
                // super.itemClick.
                break;
            } else if (collection.size() <= 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择“失败”任务进行重启。",
                        "PrivacyTaskListPlugin_4", BOS_PRIVACY_PLUGIN));
                return;
            }
        default:
            break;
        }
        super.itemClick(evt);
    }

    /**
     * Renders the full stack trace of a throwable as one string for logging; the auto-flushing
     * PrintWriter ensures the StringWriter buffer holds the complete trace before it is read.
     */
    public String buildErrorInfo(Throwable e) {// 返回异常的堆栈信息
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw, true);
        e.printStackTrace(pw);
        return sw.getBuffer().toString();
    }

    /**
     * Loads every task of a scheme whose status is 0, 1, 2 or 4, keyed by the task id as a string.
     * A later row with the same id would overwrite an earlier one. A ParseException from buildTask
     * propagates to the caller.
     */
    private Map<String, BaseTask> queryMigrateTask(Long schemeId) throws ParseException {
        Map<String, BaseTask> result = new HashMap<>();
        BaseTask baseTask = null;
        final String sql =
                "select ftask_type,ftable_name,fentity_number,fdbrouter,fpytable_name,fstart_date,fislocale,fend_date,fcreate_date,fversion,ftask_status,ffield_name,ffield_type,forderby,fpkname,fpkvalue,forderby_value,foldencrypt_type,fpktype,ffieldIdent,fid from t_privacy_task where fschemeid=? and ftask_status in ('0','1','2','4')";
        SqlParameter[] sqlParas = new SqlParameter[1];
        sqlParas[0] = new SqlParameter(":fschemeid", java.sql.Types.BIGINT, schemeId);
        try (final DataSet ds =
                DB.queryDataSet("PrivacyTaskSplitPlugin.checkTask", DBRoute.of("sys"), sql, sqlParas)) {
            if (ds != null) {
                while (ds.hasNext()) {
                    final Row row = ds.next();
                    baseTask = buildTask(row);
                    result.put(baseTask.getTaskId() + "", baseTask);
                }
            }
        }
        return result;
    }

    /**
     * Maps ftask_type 1, 2 and 3 to EncodeTask, DecodeTask and ExchangeTask. Any other type
     * returns null, and callers treat null as "no usable task". Nullable text columns default to
     * an empty string, and fiscommonlang defaults to "FALSE".
     */
    private BaseTask buildTask(final Row row) throws ParseException {
        BaseTask baseTask = null;
        Integer taskType = 0;
        taskType = Integer.parseInt(row.get("ftask_type").toString());
        switch (taskType) {
        case 1:
            baseTask = new EncodeTask();
            baseTask.setTaskType(1);
            break;
        case 2:
            baseTask = new DecodeTask();
            baseTask.setTaskType(2);
            break;
        case 3:
            baseTask = new ExchangeTask();
            baseTask.setTaskType(3);
            break;
        default:
            break;
        }
        if (baseTask != null) {
            baseTask.setErrorlogs(row.getString("ferrorlogs"));
            baseTask.setOldEncryptType(row.get("foldencrypt_type") == null ? "" : row.get("foldencrypt_type").toString());
            baseTask.setPkName(row.get("fpkname") == null ? "" : row.get("fpkname").toString());
            baseTask.setEntityNumber(row.get("fentity_number") == null ? "" : row.get("fentity_number").toString());
            baseTask.setOrderBy(row.get("forderby") == null ? "" : row.get("forderby").toString());
            baseTask.setDbRouter(row.get("fdbrouter") == null ? "" : row.get("fdbrouter").toString());
            baseTask.setFieldName(row.get("ffield_name") == null ? "" : row.get("ffield_name").toString());
            baseTask.setTableName(row.get("ftable_name") == null ? "" : row.get("ftable_name").toString());
            // ffield_type, fid, ffieldIdent and ftask_status are read without null checks, so
            // every row must carry them.
            baseTask.setFieldType(Integer.parseInt(row.get("ffield_type").toString()));
            baseTask.setPyTableName(row.get("fpytable_name") == null ? "" : row.get("fpytable_name").toString());
            baseTask.setTaskId((Long) (row.get("fid")));
            baseTask.setFieldIdent(row.get("ffieldIdent").toString());
            // This status is replaced by the stored ftask_status a few lines below, so the
            // returned task reports its real status, which itemClick compares against 4.
            baseTask.setTaskStatus(1);
            baseTask.setIsLocale(row.get("fislocale") == null ? "" : row.get("fislocale").toString());
            baseTask.setIsCommonLang(
                    row.get("fiscommonlang") == null ? "FALSE" : row.get("fiscommonlang").toString());
            baseTask.setPkValue(row.get("fpkvalue"));
            baseTask.setPkType(row.getInteger("fpktype"));
            baseTask.setOrderByValue(row.get("forderby_value") == null ? "" : row.get("forderby_value").toString());
            baseTask.setVersion(row.getInteger("fversion"));
            baseTask.setTaskStatus(Integer.parseInt(row.get("ftask_status").toString()));
            // 补充完善基础任务内容
            buildExistLastUpdateDate(baseTask);
            // Stored dates must match "yyyy-MM-dd HH:mm:ss.SSS" in their string form; any other
            // layout throws ParseException out of buildTask.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            if (row.get("fstart_date") == null) {
                baseTask.setCreateDate(null);
            } else {
                baseTask.setCreateDate(simpleDateFormat.parse(row.get("fstart_date").toString()));
            }
            if (row.get("fend_date") == null) {
                baseTask.setCreateDate(null);
            } else {
                baseTask.setCreateDate(simpleDateFormat.parse(row.get("fend_date").toString()));
            }
            if (row.get("fcreate_date") == null) {
                baseTask.setCreateDate(null);
            } else {
                baseTask.setCreateDate(simpleDateFormat.parse(row.get("fcreate_date").toString()));
            }
        }
        return baseTask;
    }


    /**
     * 判断任务对应的表是否存在修改时间字段
     */
    private void buildExistLastUpdateDate(BaseTask task) {
        // Scans the main entity and all its sub-entities for one whose alias equals the task's
        // table name, ignoring case, and that has a modify-time property. The first match sets the
        // flag to true; with no match the task keeps its default.
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(task.getEntityNumber());
        for (IDataEntityType entryType : entityType.getAllEntities().values()) {
            if (StringUtils.equalsIgnoreCase(entryType.getAlias(), task.getTableName())
                    && entryType.getModifyTimeProperty() != null) {
                task.setExistLastUpdate(true);
                break;
            }
        }
    }

    /**
     * Returns the task for one id, or null when no row exists, the task type is unknown, or a date
     * fails to parse. A parse failure is logged with its full stack trace.
     */
    private BaseTask getTaskByPrimaryKey(Long id) {
        BaseTask baseTask = null;
        final String sql =
                "select ftask_type,ftable_name,fentity_number,fdbrouter,fpytable_name,fstart_date,fislocale,fend_date,fcreate_date,fversion,ftask_status,ffield_name,ffield_type,forderby,fpkname,fpkvalue,forderby_value,foldencrypt_type,ferrorlogs,fpktype,fiscommonlang,ffieldIdent,fid from t_privacy_task where fid = ?";
        SqlParameter[] sqlParas = new SqlParameter[1];
        sqlParas[0] = new SqlParameter(":fid", java.sql.Types.BIGINT, id);
        try (final DataSet ds =
                DB.queryDataSet("getTaskByPrimaryKey", DBRoute.of("sys"), sql, sqlParas)) {
            if (ds != null && ds.hasNext()) {
                final Row row = ds.next();
                try {
                    baseTask = buildTask(row);
                } catch (ParseException e1) {
                    logger.error("getTaskByPrimaryKey:error info :" + buildErrorInfo(e1));
                    return null;
                }
            }
        }
        return baseTask;
    }
    
    /**
     * 设置排序规则，以创建时间靠后，开始时间靠后，id最大为最高优先级
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // Newest create date first; ties are broken by newer start date, then by the larger id.
        e.setOrderBy("fcreate_date DESC,fstart_date DESC,id desc");
    }
    
    @Override
    public void beforeBindData(BeforeBindDataEvent evt) {
        // 对状态为迁移中的任务进行实例检查
        // 实例还存活的，忽略，否则将状态重置为0
        QFilter filter = new QFilter("ftask_status", "in", new String[] {"1", "2"})
                .and(new QFilter("instanceid", "<>", ""));
        // Only running tasks (status 1 or 2) that record an instance id are examined.
        DynamicObjectCollection data = QueryServiceHelper.query("t_privacy_task", "id, instanceid, ftask_status",
                new QFilter[] {filter});
        // Grouping by instance id means DLock.isInstanceAlive is called once per instance, not
        // once per task. For example, tasks 10 and 11 on instance A and task 12 on instance B give
        // two liveness checks.
        Map<String, DynamicObjectCollection> instanceIds = new HashMap<>(data.size());
        for (DynamicObject row : data) {
            String instanceId = row.getString("instanceid");
            // Whitespace-only instance ids are dropped here as well, because isNotBlank rejects
            // them.
            if (StringUtils.isNotBlank(instanceId)) {
                DynamicObjectCollection collection = instanceIds.get(instanceId);
                if (collection == null) {
                    collection = new DynamicObjectCollection();
                    instanceIds.put(instanceId, collection);
                }
                collection.add(row);
            }
        }
        DynamicObjectCollection changeTask = new DynamicObjectCollection();
        for (Map.Entry<String, DynamicObjectCollection> entry : instanceIds.entrySet()) {
            String instanceId = entry.getKey();
            // Tasks owned by a live instance are left alone; every task of a dead instance is
            // queued for reset.
            if (!DLock.isInstanceAlive(instanceId)) {
                changeTask.addAll(entry.getValue());
            }
        }
        if (changeTask.size() > 0) {
            // The WHERE clause repeats the status and instance id that were read, so a row that
            // has changed since the query is not reset.
            String updSql = "UPDATE t_privacy_task SET ftask_status = ? WHERE fid = ?  AND ftask_status = ? AND finstanceid = ?";
            List<Object[]> sqlParams = new ArrayList<>(changeTask.size());
            for (DynamicObject dynamicObject : changeTask) {
                SqlParameter[] params = new SqlParameter[4];
                // Parameters are positional and must follow the placeholder order: new status 0,
                // task id, old status, old instance id.
                params[0] = new SqlParameter(":ftask_status", java.sql.Types.VARCHAR, 0);
                params[1] = new SqlParameter(":fid", java.sql.Types.BIGINT, dynamicObject.get("id"));
                params[2] = new SqlParameter(":ftask_status", java.sql.Types.VARCHAR, dynamicObject.getString("ftask_status"));
                params[3] = new SqlParameter(":finstanceid", java.sql.Types.VARCHAR, dynamicObject.getString("instanceid"));
                sqlParams.add(params);
            }
            // One batch covers all stale tasks. In the example above, if instance A is dead, two
            // parameter sets are sent, for tasks 10 and 11.
            DB.executeBatch(DBRoute.of("sys"), updSql, sqlParams);
        }
    }
}
