/*
 * Publishes a privacy scheme. Before the transaction, it cancels the operation while the scheme
 * still has migration tasks in certain states. Inside the transaction, it syncs each
 * desensitization entry's permitted users into t_privacy_scheme_permuser: it compares the form
 * with the rows already stored, deletes rows that are no longer wanted and batch-inserts new ones.
 * Each changed field-encryption setting is then classed as task type 1, 2 or 3, and the encryption
 * service is probed with test data. Probe results are cached per algorithm in a map shared by all
 * entities, and all of an entity's tasks are saved together through BaseTask.batchSave.
 */
package kd.bos.privacy.plugin;

import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.privacy.service.PrivacyEncryptService;
import kd.bos.privacy.task.BaseTask;
import kd.bos.privacy.utils.PrivacyTaskUtils;
import kd.bos.util.StringUtils;

public class PrivacyTaskSplitPlugin extends AbstractOperationServicePlugIn {
    private final static Log logger = LogFactory.getLog(PrivacyTaskSplitPlugin.class);
    /**
     * These are the field names read from both the new and the stored encryption settings. NO is
     * the algorithm value that the task-type rules treat as not encrypted.
     */
    private final static String FENCRYPT_ALGORITHM = "fencrypt_algorithm";
    private final static String FENCRYPT_TABLE_NAME = "fencrypt_table_name";
    private final static String FENCRYPT_FIELD_NAME = "fencrypt_field_name";
    private final static String FENCRYPT_ENTITY_NUMBER = "fencrypt_entity_number";
    private final static String FENCRYPT_STATUS = "fencrypt_status";
    private final static String NO = "NO";

    /**
     * Each entity's id is checked, and a failed check cancels the operation rather than throwing.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e){
        DynamicObject[] entities = e.getDataEntities();
        if (entities.length <= 0) {
            return;
        }
        // 校验任务
        for (DynamicObject entity : entities) {
            existMigrateTask(entity.get("id"), e);
        }
    }
    /**
     * Builds one insert parameter row for each id not yet stored, in the column order of the
     * INSERT in beginOperationTransaction. Each row gets a fresh key from
     * DB.genLongId("desenauthority") and a blank fpermrolesid, which is how the loading query
     * later keys such a row by its fbasedataid. Null or empty input adds nothing.
     */
    private void processParamLong(List<Long> newNumericIds, Long parentId, String usertype, List<Object[]> targetList) {

                if (newNumericIds != null && !newNumericIds.isEmpty()) {
                    for (int i = 0; i < newNumericIds.size(); i++) {
                        SqlParameter[] param = new SqlParameter[5];
                        param[0] = new SqlParameter(":fpkid", java.sql.Types.BIGINT, DB.genLongId("desenauthority"));
                        param[1] = new SqlParameter(":fentryid", java.sql.Types.BIGINT, parentId);
                        param[2] = new SqlParameter(":fbasedataid", java.sql.Types.BIGINT, newNumericIds.get(i));
                        param[3] = new SqlParameter(":ftype", java.sql.Types.VARCHAR, usertype);
                        param[4] = new SqlParameter(":fpermrolesId", java.sql.Types.VARCHAR, "" );
                        targetList.add(param);
                    }
                }

    }
    /**
     * Builds rows of the same shape for non-numeric ids. fbasedataid is set to 0 and the id goes
     * into fpermrolesid, so the loading query keys such a row by that string.
     */
    private void processParamString(List<String> newStringIds, Long parentId, String usertype, List<Object[]> targetList) {

            if (newStringIds != null && !newStringIds.isEmpty()) {
                for (int i = 0; i < newStringIds.size(); i++) {
                    SqlParameter[] param = new SqlParameter[5];
                    param[0] = new SqlParameter(":fpkid", java.sql.Types.BIGINT, DB.genLongId("desenauthority"));
                    param[1] = new SqlParameter(":fentryid", java.sql.Types.BIGINT, parentId);
                    param[2] = new SqlParameter(":fbasedataid", java.sql.Types.BIGINT, 0);
                    param[3] = new SqlParameter(":ftype", java.sql.Types.VARCHAR, usertype);
                    param[4] = new SqlParameter(":fpermrolesId", java.sql.Types.VARCHAR, newStringIds.get(i));
                    targetList.add(param);
                }
            }
    }
    /**
     * Sorts one user collection of an entry against dbIds, the values already stored for that
     * entry (Long for numeric ids, String otherwise). Stored values are added to numericValues or
     * stringValues, which gather the kept values of all the entry's collections for the delete that
     * beginOperationTransaction runs after them. Values not yet stored become insert rows appended
     * to insertTargetList. A null or empty collection changes nothing, and a null dbIds makes every
     * value count as new.
     */
    private void processDynamicObjectCollection(DynamicObjectCollection collection, Long parentId, List<Object[]> insertTargetList, Set<Object> dbIds, String usertype, List<Long> numericValues, List<String> stringValues) {
        if (collection != null && !collection.isEmpty()) {
            List<Long> newNumericIds = new ArrayList<>(6);
            List<String> newStringIds = new ArrayList<>(6);
            for (DynamicObject dynamicObject : collection) {
                // Ids that pass StringUtils.isNumeric are parsed to Long so that contains() can
                // match the Long values in dbIds. Other ids are compared as strings.
                String baseDataIdObj = dynamicObject.getString("fbasedataid.id");
                if (StringUtils.isNumeric(baseDataIdObj)) {
                    Long baseDataId = Long.parseLong(baseDataIdObj);
                    if (dbIds != null && dbIds.contains(baseDataId)) {
                        numericValues.add(baseDataId);
                    } else {
                        newNumericIds.add(baseDataId);
                    }
                } else {
                    if (dbIds != null && dbIds.contains(baseDataIdObj)) {
                        stringValues.add(baseDataIdObj);
                    } else {
                        newStringIds.add(baseDataIdObj);
                    }


                }

            }
            // Inserts are only queued here. beginOperationTransaction runs them after every
            // collection of the entity has been reconciled, so its deletes never remove rows
            // created in the same call.
            processParamLong(newNumericIds, parentId, usertype, insertTargetList);
            processParamString(newStringIds, parentId, usertype, insertTargetList);
        }
    }


    /**
     * Deletes the entry's rows whose fieldName value is outside values. fentryid is bound first,
     * then one placeholder per value; for example, three values give "... fentryid=? and
     * fbasedataid not in (?,?,?)". fieldName is concatenated into the SQL, and the only callers
     * pass the literal fbasedataid or fpermrolesid. A null or empty list deletes nothing.
     */
    private void deleteNotInValues(Long parentId,String fieldName,int sqlType,List<?> values) {

        if (values != null && !values.isEmpty()){
            SqlParameter[] parameters = new SqlParameter[1 + values.size()];

            parameters[0] = new SqlParameter(":fentryid", java.sql.Types.BIGINT, parentId);
            StringBuilder sql = new StringBuilder();
            sql.append("delete from t_privacy_scheme_permuser where fentryid=? and ").append(fieldName).append(" not in (");
            for (int i = 0; i < values.size(); i++) {
                sql.append("?,");
                parameters[i + 1] = new SqlParameter(":" + fieldName, sqlType, values.get(i));

            }
            // Removes the comma left after the last placeholder before the list is closed.
            sql.deleteCharAt(sql.length() - 1);
            sql.append(")");
            DB.execute(DBRoute.basedata, sql.toString(), parameters);
        }

    }
    /**
     * Removes every stored user row of one entry.
     */
    private void deleteAllValues(Long parentId){
        SqlParameter[] parameters = new SqlParameter[1];
        parameters[0] = new SqlParameter(":fentryid",  java.sql.Types.BIGINT, parentId);
        StringBuilder sql = new StringBuilder();
        sql.append("delete from t_privacy_scheme_permuser where fentryid=? ");
        DB.execute(DBRoute.basedata, sql.toString(), parameters);
    }

    /**
     * Each entity's own id is used for its permitted-user sync, encryption data and tasks.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e){
        // 同步方案的权限用户，并为加密配置有变化的字段生成任务
        DynamicObject[] entities = e.getDataEntities();
        if (entities.length <= 0) {
            return;
        }
        // Maps an algorithm id to the task types whose probe has already passed. It is shared
        // across entities, so each pair is tested with the service at most once per operation.
        Map<String, Set<Integer>> encryptMaps = new HashMap<>(entities.length);
        for (DynamicObject entity : entities) {
            // 获取 desenauthority 子实体的 DynamicObjectCollection
            DynamicObjectCollection desenauthority = entity.getDynamicObjectCollection("desenauthority");
            // The two insert lists only keep permroles rows apart from the others; both are run
            // with the same INSERT.
            List<Object[]> insertParams = new ArrayList<>(9);
            List<Object[]> permRoleInsertParams = new ArrayList<>(9);
            Long schemeId = entity.getLong("id");
            SqlParameter[] param = new SqlParameter[1];
            param[0] = new SqlParameter(":fid", java.sql.Types.BIGINT, schemeId);
            // 查询方案下已保存的权限用户，按分录分组
            String sql = "select A.fpkid,A.fentryid,A.fbasedataid,A.fpermrolesid,A.ftype\n" +
                    "from t_privacy_scheme_permuser as A\n" +
                    "inner join t_privacy_desen_authority as B on A.fentryid=B.fentryid\n" +
                    "inner join t_privacy_scheme_config as C on B.fid=C.fid\n" +
                    "where C.fid=?";
            // Builds a map from entry id to stored values for this scheme. A row with a blank
            // fpermrolesid contributes its fbasedataid as a Long, and any other row contributes
            // its fpermrolesid string. For example, rows (entry 7, 100, '') and (entry 7, 0, 'r1')
            // give {7: {100L, "r1"}}.
            Map<Long, Set<Object>> storedIdsByEntry = DB.query(DBRoute.of("sys"), sql, param, (ResultSet rs) -> {
                Map<Long, Set<Object>> map = new HashMap<>();
                while (rs.next()) {
                    Long rowEntryId = rs.getLong("fentryid");
                    Object value = StringUtils.isBlank(rs.getString("fpermrolesid")) ? rs.getLong("fbasedataid") : rs.getString("fpermrolesid");
                    map.computeIfAbsent(rowEntryId, k -> new HashSet<>()).add(value);
                }
                return map;
            });
            if (!desenauthority.isEmpty()) {
                for (DynamicObject item : desenauthority) {
                    // 获取分录下的用户集合
                    DynamicObjectCollection userfields = item.getDynamicObjectCollection("userfields");
                    DynamicObjectCollection usergrps = item.getDynamicObjectCollection("usergrps");
                    DynamicObjectCollection permroles = item.getDynamicObjectCollection("permroles");
                    DynamicObjectCollection permbusiroles = item.getDynamicObjectCollection("permbusiroles");
                    String usertype = item.getString("usertype");

                    Long entryId = item.getLong("id");
                    // storedIds is null for an entry with no stored rows, which makes every value of
                    // that entry count as new.
                    Set<Object> storedIds=storedIdsByEntry.get(entryId);
                    List<Long> numericValues = new ArrayList<>(6);
                    List<String> stringValues = new ArrayList<>(6);
                    int queued = insertParams.size() + permRoleInsertParams.size();
                    processDynamicObjectCollection(usergrps, entryId, insertParams, storedIds, usertype, numericValues, stringValues);
                    processDynamicObjectCollection(userfields, entryId, insertParams, storedIds, usertype, numericValues, stringValues);

                    processDynamicObjectCollection(permroles, entryId, permRoleInsertParams, storedIds, usertype, numericValues, stringValues);
                    processDynamicObjectCollection(permbusiroles, entryId, insertParams, storedIds, usertype, numericValues, stringValues);
                    // Once all four collections are read, the entry's rows that none of them keeps
                    // are deleted. A role row holds fbasedataid 0 and a base-data row a blank
                    // fpermrolesid ("" here, " " from the history upgrade), so with those added
                    // each delete leaves the other kind's kept rows alone. An entry with no users
                    // chosen at all changes nothing.
                    if (numericValues.isEmpty() && stringValues.isEmpty()) {
                        if (insertParams.size() + permRoleInsertParams.size() > queued) {
                            deleteAllValues(entryId);
                        }
                    } else {
                        numericValues.add(0L);
                        stringValues.addAll(Arrays.asList("", " "));
                        deleteNotInValues(entryId, "fbasedataid", java.sql.Types.BIGINT, numericValues);
                        deleteNotInValues(entryId, "fpermrolesid", java.sql.Types.VARCHAR, stringValues);
                    }

                }
                String insert_sql = "INSERT INTO T_PRIVACY_SCHEME_PERMUSER (FPKID, FENTRYID, FBASEDATAID, FTYPE, FPERMROLESID) values(?,?,?,?,?)";
                int batchSize = 1000; // 每批最多插入1000条数据
                if(!CollectionUtils.isEmpty(insertParams)){
                    executeInBatches(insert_sql,insertParams,batchSize);
                }
                if(!CollectionUtils.isEmpty(permRoleInsertParams)){
                    executeInBatches(insert_sql,permRoleInsertParams,batchSize);
                }


            } else {
                // With no entries on the form, each entry id that still has stored rows is cleared
                // by one batched delete, with one parameter row per id.
                Set<Long> fentryidSet = storedIdsByEntry.keySet();
                if (!fentryidSet.isEmpty()) {
                    List<Object[]> params = new ArrayList<>(8);
                    String sql_delete = "DELETE FROM t_privacy_scheme_permuser where fentryid =?";
                    for (int i = 0; i < fentryidSet.size(); i++) {
                        params.add(new Object[]{fentryidSet.toArray()[i]});

                    }
                    DB.executeBatch(DBRoute.of("sys"), sql_delete, params);
                }
            }
            DynamicObjectCollection encryptList = entity.getDynamicObjectCollection("t_privacy_scheme_encrypt");
            // An entity without encryption rows gets no tasks; the loop goes on with the next
            // entity.
            if (encryptList == null || encryptList.size() <= 0) {
                continue;
            }
            Set<String> filterSet = new HashSet<>(encryptList.size());
            DynamicObjectCollection changeData = new DynamicObjectCollection();
            List<Object[]> sqlParams = new ArrayList<>(encryptList.size());
            Set<String> entityNumberSet = new HashSet<>(encryptList.size());
            // allData holds the stored settings, keyed the same way as key below from table name
            // and field name. filterSet keeps only the first row for each key.
            Map<String, Map<String, Object>> allData = PrivacyTaskUtils.queryAllEncryptData(schemeId, encryptList);
            PrivacyEncryptService service = new PrivacyEncryptService();
            for (DynamicObject newObj : encryptList) {
                String key = PrivacyTaskUtils.buildEncryptConstaintKey(newObj.getString(FENCRYPT_TABLE_NAME), newObj.getString(FENCRYPT_FIELD_NAME));
                if (!filterSet.add(key)) {
                    continue;
                }
                Map<String, Object> oldObj = allData.get(key);
                // 过滤掉没有变化的数据
                if ((oldObj == null && newObj.getString(FENCRYPT_ALGORITHM).equals(NO))
                        || (oldObj != null && oldObj.get(FENCRYPT_ALGORITHM).toString().equals(newObj.get(FENCRYPT_ALGORITHM).toString()))) {
                    // A row needs no task when it is a new field set to NO or its stored algorithm
                    // equals the new one; such rows are marked '1'. Changed rows are marked '0'
                    // and collected for updateEncryptAlgorithmField.
                    newObj.set(FENCRYPT_STATUS, '1');
                    continue;
                }
                changeData.add(newObj);
                newObj.set(FENCRYPT_STATUS, '0');
                // oldEncryptType defaults to the new algorithm. With no stored row or a stored NO,
                // and a new value other than NO, the task type is 1. Stored A with new NO gives
                // type 2, and stored A with new B gives type 3; both use oldEncryptType A. Types 1
                // and 2 also add the entity number for buildPrivacyTable.
                int taskType = 1;
                String oldEncryptType = newObj.get(FENCRYPT_ALGORITHM).toString();
                if (((oldObj == null && !newObj.getString(FENCRYPT_ALGORITHM).equals(NO)) ||
                        (oldObj != null && oldObj.get(FENCRYPT_ALGORITHM).toString().equals(NO) && !newObj.get(FENCRYPT_ALGORITHM).toString().equals(NO)))) {
                    entityNumberSet.add(newObj.getString(FENCRYPT_ENTITY_NUMBER));
                    allData.remove(key);
                } else if (oldObj != null && !oldObj.get(FENCRYPT_ALGORITHM).toString().equals(newObj.get(FENCRYPT_ALGORITHM).toString())) {
                    if (newObj.get(FENCRYPT_ALGORITHM).toString().equals(NO)) {
                        entityNumberSet.add(newObj.getString(FENCRYPT_ENTITY_NUMBER));
                        taskType = 2;
                    } else {
                        taskType = 3;
                    }
                    oldEncryptType = oldObj.get(FENCRYPT_ALGORITHM).toString();
                }
                // The service is probed before the task is recorded. A failing probe throws
                // KDBizException, which aborts the operation before batchSave.
                checkEncryptService(service, taskType, newObj.getString(FENCRYPT_ALGORITHM), oldEncryptType, encryptMaps);
                SqlParameter[] parameter = PrivacyTaskUtils.buildSqlParameter(schemeId, newObj, taskType, oldEncryptType);
                sqlParams.add(parameter);
                // Adds an info line to the operation result for each generated task.
                addOperateInfo(parameter);
                PrivacyTaskUtils.printTaskLog(parameter, taskType);

            }
            PrivacyTaskUtils.updateEncryptAlgorithmField(changeData);
            PrivacyTaskUtils.buildPrivacyTable(entityNumberSet);
            BaseTask.batchSave(sqlParams);
        }



    }

    /**
     * Runs paramList in slices of at most batchSize rows. For example, 2500 rows with a size of
     * 1000 give [0,1000), [1000,2000) and [2000,2500). Each slice is a subList view, so paramList
     * must not change while this runs.
     */
    private void executeInBatches(String sql,  List<Object[]> paramList, int batchSize) {
        int totalSize = paramList.size();
        for (int startIndex = 0; startIndex < totalSize; startIndex += batchSize) {
            int endIndex = Math.min(startIndex + batchSize, totalSize);
            List<Object[]> batchParams = paramList.subList(startIndex, endIndex);
            DB.executeBatch(DBRoute.basedata, sql, batchParams);
        }
    }
    private void checkTask(DynamicObject newObj, BeforeOperationArgs e) {
        String sql = "select count(1) as counter from t_privacy_task where ftable_name = ? and ffield_name = ? and ftask_status in ('1','2','4')";
        SqlParameter[] sqlParas = new SqlParameter[2];
        sqlParas[0] = new SqlParameter(":ftable_name", java.sql.Types.VARCHAR, newObj.getString(FENCRYPT_TABLE_NAME));
        sqlParas[1] = new SqlParameter(":ffield_name", java.sql.Types.VARCHAR, newObj.getString(FENCRYPT_FIELD_NAME));
        try (DataSet ds = DB.queryDataSet("PrivacyTaskSplitPlugin.checkTask", DBRoute.of("sys"), sql, sqlParas)) {
            if (ds == null || !ds.hasNext()) {
                return;
            }
            Row row = ds.next();
            if (row.getInteger("counter") <= 0) {
                return;
            }
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("该实体数据迁移任务还未完成,不能进行再次迁移", "PrivacyTaskSplitPlugin_0", "bos-privacy-plugin"));
        }
    }

    /**
     * Counts this scheme's tasks whose ftask_status is 0, 1, 2 or 4 and cancels the operation with
     * a message if there are any. An absent or empty result lets the operation continue.
     */
    private void existMigrateTask(Object schemeId, BeforeOperationArgs e) {
        String sql = "select count(1) as counter from t_privacy_task where fschemeid=? and ftask_status in ('0','1','2','4')";
        SqlParameter[] sqlParas = new SqlParameter[1];
        sqlParas[0] =  new SqlParameter(":fschemeid", java.sql.Types.BIGINT,schemeId);
        try (DataSet ds = DB.queryDataSet("PrivacyTaskSplitPlugin.checkTask", DBRoute.of("sys"), sql, sqlParas)) {
            if (ds == null || !ds.hasNext()) {
                return;
            }
            Row row = ds.next();
            if (row.getInteger("counter") <= 0) {
                return;
            }
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("该方案下数据迁移任务还未完成,不能进行加密变更。", "PrivacyTaskSplitPlugin_1", "bos-privacy-plugin"));
        }
    }


    /**
     * Fills the message's three placeholders from positions 0, 13 and 21 of the array built by
     * PrivacyTaskUtils.buildSqlParameter. The message therefore relies on that array keeping its
     * layout and having at least 22 entries.
     */
    private void addOperateInfo( SqlParameter[] sqlParameter) {
        OperateErrorInfo opInfo = new OperateErrorInfo();
        opInfo.setMessage(String.format(ResManager.loadKDString("ID：%1$s。实体名：%2$s。字段标识：%3$s。", "PrivacyTaskSplitPlugin_6", "bos-privacy-plugin"),
                sqlParameter[0], sqlParameter[13], sqlParameter[21]));
        opInfo.setLevel(ErrorLevel.Info);
        getOperationResult().getAllErrorInfo().add(opInfo);
    }

    /**
     * Type 1 probes the new algorithm by encrypting. Type 2 probes the old algorithm by encrypting
     * and then decrypting. Type 3 does the type 2 probe on the old algorithm and then the type 1
     * probe on the new one. The inner check either returns true or throws, so the second type 3
     * probe always runs. The task-type rules never pass NO here.
     */
    private void checkEncryptService(PrivacyEncryptService service, int taskType, String encryptType, String oldEncryptType, Map<String, Set<Integer>> encryptMaps) {
        if (taskType == 3) {
            // alter的方案需要判断原方案能否解密，请求新方案加密
            boolean checked = checkEncryptService(service, 2, oldEncryptType, encryptMaps);
            if (checked) {
                checkEncryptService(service, 1, encryptType, encryptMaps);
            }
        } else if (taskType == 1) {
            checkEncryptService(service, taskType, encryptType, encryptMaps);
        } else if (taskType == 2) {
            checkEncryptService(service, taskType, oldEncryptType, encryptMaps);
        }
    }

    /**
     * Returns at once when this algorithm and task type are already recorded in encryptMaps. A
     * failing success flag is logged and turned into a KDBizException that carries the result's
     * description. Only a passing probe is recorded, so a failed probe is tried again on a later
     * call. Any other task type makes no service call and records nothing.
     */
    private boolean checkEncryptService(PrivacyEncryptService service, int taskType, String encryptType, Map<String, Set<Integer>> encryptMaps) {
        Set<Integer> types = encryptMaps.get(encryptType);
        if (types == null) {
            types = new HashSet<>(2);
            encryptMaps.put(encryptType, types);
        }
        if (types.contains(taskType)) {
            return true;
        }
        // 用测试数据校验加解密服务是否可用，不可用时抛出异常
        JSONObject result = null;
        if (taskType == 1 || taskType == 2) {
            result = service.encryptData(Long.parseLong(encryptType), "test");
        }
        // If the encryption step already failed, decryption is skipped and that failing result is
        // reported below.
        if (taskType == 2) {
            if (result != null && result.getBoolean("success")) {
                result = service.decryptData(Long.parseLong(encryptType), result.getString("data"));
            }
        }
        if (result != null) {
            boolean checked = result.getBoolean("success");
            if (!checked) {
                logger.error(String.format("encryptData error schemeId: %s, taskType: %s, result: %s", encryptType, taskType, result.toJSONString()));
                throw new KDBizException(String.format(ResManager.loadKDString("方案发布失败，%s", "PrivacyTaskSplitPlugin_7", "bos-privacy-plugin"), result.getString("description")));
            }
            types.add(taskType);
        }
        return true;
    }


}
