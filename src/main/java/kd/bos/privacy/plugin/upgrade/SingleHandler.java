/*
 * Handles one template tag of privacy_data_tags_temp in an upgrade run. handle builds a new privacy
 * scheme named after the tag whose encryption rows are the tag's fields, each set to the given
 * algorithm, and publishes it through the scheme's "savesplittask" operation, whose
 * PrivacyTaskSplitPlugin creates the tasks. A failed publish is thrown with its messages; otherwise
 * the ids of the scheme's new (status 0) tasks are returned.
 */
package kd.bos.privacy.plugin.upgrade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class SingleHandler {
    private static final String SCHEME = "t_privacy_scheme_config";
    private final Long tagId;
    private final String algorithm;

    public SingleHandler(Long tagId, String algorithm) {
        this.tagId = tagId;
        this.algorithm = algorithm;
    }

    public List<Long> handle() {
        DynamicObject tag = BusinessDataServiceHelper.loadSingle(tagId, "privacy_data_tags_temp");
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject(SCHEME);
        scheme.set("fscheme_code", tag.getString("fnumber"));
        scheme.set("fscheme_name", tag.getString("fname"));
        DynamicObjectCollection encryptRows = scheme.getDynamicObjectCollection("t_privacy_scheme_encrypt");
        for (DynamicObject field : tag.getDynamicObjectCollection("t_privacy_data_field_temp")) {
            DynamicObject row = encryptRows.addNew();
            row.set("fencrypt_field_ident", field.getString("ffield_ident"));
            row.set("fencrypt_field_name", field.getString("ffield_name"));
            row.set("fencrypt_field_type", field.getString("ffield_type"));
            row.set("fencrypt_field_desc", field.getLocaleString("ffield_desc"));
            row.set("fencrypt_table_name", field.getString("ftable_name"));
            row.set("fencrypt_entity_number", field.getString("fentity_number"));
            row.set("fencrypt_app_number", field.getString("fapp_number"));
            row.set("fencrypt_cloud_number", field.getString("fcloud_number"));
            row.set("fencrypt_algorithm", algorithm);
        }
        OperationResult result = OperationServiceHelper.executeOperate("savesplittask", SCHEME,
            new DynamicObject[]{scheme}, OperateOption.create());
        if (!result.isSuccess()) {
            StringBuilder msg = new StringBuilder();
            for (OperateErrorInfo info : result.getAllErrorInfo()) {
                if (info.getLevel() != ErrorLevel.Info) {
                    msg.append(info.getMessage()).append(' ');
                }
            }
            throw new KDBizException(msg.toString().trim());
        }
        QFilter filter = new QFilter("fschemeid", "=", scheme.getPkValue()).and(new QFilter("ftask_status", "=", "0"));
        List<Long> taskIds = new ArrayList<>(encryptRows.size());
        for (Object taskId : QueryServiceHelper.queryPrimaryKeys("t_privacy_task", new QFilter[]{filter}, "id", -1)) {
            taskIds.add((Long) taskId);
        }
        return taskIds;
    }
}
