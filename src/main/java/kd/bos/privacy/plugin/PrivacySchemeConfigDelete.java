/*
 * Runs at the start of the delete transaction for scheme configuration records. It collects the
 * fscheme_code of every record being deleted and removes the t_privacy_scheme_config rows that
 * carry those codes, so the linked schemes are removed in the same operation.
 */
package kd.bos.privacy.plugin;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * <pre>
 *  脱敏配置单删除事务操作,级联删除操作方案
 *
 * </pre>
 *
 */
public class PrivacySchemeConfigDelete extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities == null) {
            return;
        }
        // A set keeps the delete filter free of repeated codes when several records share one.
        Set<String> fscheme_codes = new HashSet<>(6);
        for (DynamicObject dataEntity : dataEntities) {
            fscheme_codes.add(dataEntity.getString("fscheme_code"));
        }

        // When no codes were collected, no delete is issued.
        if (!fscheme_codes.isEmpty()) {
            DeleteServiceHelper.delete("t_privacy_scheme_config",
                new QFilter[] {new QFilter("fscheme_code", "in", fscheme_codes.toArray())});
        }
    }
}
