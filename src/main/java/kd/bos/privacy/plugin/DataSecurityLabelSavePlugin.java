/*
 * Runs inside the save transaction of data labels and removes privacy scheme sub-entries that
 * point at label entry rows no longer present. For each label it collects the ids of its current
 * ffeildsentry rows and finds the scheme whose fdatalabelid equals the label id. It then deletes,
 * from both the encrypt and the desen tables, every row of that scheme whose flabelid is not among
 * those ids.
 */
package kd.bos.privacy.plugin;

import java.util.HashSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * <p>
 * 隐私数据标签操作插件
 */
public class DataSecurityLabelSavePlugin extends AbstractOperationServicePlugIn {
    private static final Log log = LogFactory.getLog(DataSecurityLabelSavePlugin.class);

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] entities = e.getDataEntities();

        for (DynamicObject dataEntity : entities) {
            HashSet<Object> idSets = new HashSet<Object>();
            DynamicObjectCollection entryData = dataEntity.getDynamicObjectCollection("ffeildsentry");
            for (DynamicObject data : entryData) {
                idSets.add(data.get("id"));
            }
            Object pkValue = dataEntity.getPkValue();
            deletePrivacySchemeFields("t_privacy_scheme_encrypt", pkValue, idSets);
            deletePrivacySchemeFields("t_privacy_scheme_desen", pkValue, idSets);
        }
    }

    private void deletePrivacySchemeFields(String tableName, Object id, HashSet<Object> idSets) {
        // A label without an id has no scheme to clean up.
        if (StringUtils.isBlank(tableName) || id == null) {
            return;
        }
        
        QFilter[] filters = new QFilter[]{new QFilter("fdatalabelid", "=", id)};
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("t_privacy_scheme_config", "id", filters);
        // queryOne yields a single scheme for the label; when there is none, nothing is deleted.
        if (dynamicObject == null) {
            return;
        }
        String updSql = "";
        // With no entry rows left, every row of that scheme is removed. Otherwise the ids are
        // joined with commas; for example, ids 11 and 12 give flabelid not in (11,12), in either
        // order.
        if (CollectionUtils.isEmpty(idSets)) {
            updSql = String.format("DELETE from %s WHERE fid = %s", tableName, dynamicObject.get("id"));
        } else {
            updSql = String.format("DELETE from %s WHERE fid = %s and flabelid  not in (%s)", tableName, dynamicObject.get("id"), StringUtils.join(idSets.toArray(), ","));
        }
        DB.execute(DBRoute.of("sys"), updSql);
    }
}
