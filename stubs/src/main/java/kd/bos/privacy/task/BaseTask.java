// Stand-in for the host platform: a privacy task (a row of t_privacy_task) that rewrites one column of one table.
package kd.bos.privacy.task;

import java.util.Date;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.privacy.service.PrivacyEncryptService;

public abstract class BaseTask {
    /** Column order of the parameter arrays built by PrivacyTaskUtils.buildSqlParameter. */
    private static final String INSERT_COLUMNS = "fid,fschemeid,ftask_type,ftask_status,ftable_name,ffield_name,ffield_type,"
            + "fpytable_name,foldencrypt_type,fdbrouter,fpkname,fpktype,forderby,fentity_number,fislocale,fiscommonlang,"
            + "forderby_value,fpkvalue,fversion,fcreate_date,finstanceid,ffieldIdent";

    private Long taskId;
    private int taskStatus;
    private String tableName;
    private String fieldName;
    private String pyTableName;
    private String entityNumber;
    private String pkName;
    private String oldEncryptType;
    private String errorlogs;

    /** The new value of one cell; newEncryptType is the algorithm the column is moving to. */
    abstract String convert(PrivacyEncryptService service, String value, String newEncryptType);

    public static void batchSave(List<Object[]> params) {
        if (params.isEmpty()) {
            return;
        }
        StringBuilder marks = new StringBuilder("?");
        for (int i = 1; i < INSERT_COLUMNS.split(",").length; i++) {
            marks.append(",?");
        }
        DB.executeBatch(DBRoute.of("sys"), "INSERT INTO t_privacy_task(" + INSERT_COLUMNS + ") VALUES(" + marks + ")", params);
    }

    static String result(com.alibaba.fastjson.JSONObject result) {
        if (!result.getBooleanValue("success")) {
            throw new IllegalStateException(result.getString("description"));
        }
        return result.getString("data");
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    /**
     * In this stub, this setter and the other empty-bodied setters below (field type, db router,
     * primary key type and value, order by and its value, the locale and common-language flags,
     * field ident, version, create date and the last-update flag) discard their argument, whereas
     * the platform's task object keeps these values.
     */
    public void setTaskType(int taskType) {
    }

    public int getTaskStatus() {
        return taskStatus;
    }

    public void setTaskStatus(int taskStatus) {
        this.taskStatus = taskStatus;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public void setFieldType(int fieldType) {
    }

    public String getPyTableName() {
        return pyTableName;
    }

    public void setPyTableName(String pyTableName) {
        this.pyTableName = pyTableName;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public void setDbRouter(String dbRouter) {
    }

    public String getPkName() {
        return pkName;
    }

    public void setPkName(String pkName) {
        this.pkName = pkName;
    }

    public void setPkType(Integer pkType) {
    }

    public void setPkValue(Object pkValue) {
    }

    public void setOrderBy(String orderBy) {
    }

    public void setOrderByValue(String orderByValue) {
    }

    public String getOldEncryptType() {
        return oldEncryptType;
    }

    public void setOldEncryptType(String oldEncryptType) {
        this.oldEncryptType = oldEncryptType;
    }

    public String getErrorlogs() {
        return errorlogs;
    }

    public void setErrorlogs(String errorlogs) {
        this.errorlogs = errorlogs;
    }

    public void setIsLocale(String isLocale) {
    }

    public void setIsCommonLang(String isCommonLang) {
    }

    public void setFieldIdent(String fieldIdent) {
    }

    public void setVersion(Integer version) {
    }

    public void setCreateDate(Date createDate) {
    }

    public void setExistLastUpdate(boolean existLastUpdate) {
    }
}
