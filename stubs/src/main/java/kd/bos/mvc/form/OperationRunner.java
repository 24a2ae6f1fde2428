// Stand-in for the host platform: runs an operation's service side (operation plugins, TX, save or delete).
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.servicehelper.OrmEngine;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Runs the operation plugins' beforeExecuteOperationTransaction, then beginOperationTransaction,
 * the save or delete and afterExecuteOperationTransaction. This stub never calls the plugins'
 * onPreparePropertys, onAddValidators or endOperationTransaction, and it runs no validators. The
 * platform's operation service calls those plugin events and runs the validators the plugins add
 * before the transaction starts.
 */
public class OperationRunner {
    /** core: "save", "delete" or null (only the plugins). */
    public static OperationResult run(AbstractOperate op, List<String> pluginClasses, DynamicObject[] data,
                                      String entityId, String core) {
        OperationResult result = new OperationResult();
        String key = op.getOperateKey();
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (String name : pluginClasses) {
            AbstractOperationServicePlugIn p = (AbstractOperationServicePlugIn) FormHost.newInstance(name);
            p.setOperationResult(result);
            plugins.add(p);
        }
        if ("save".equals(core)) {
            for (DynamicObject d : data) {
                assignIds(d);
            }
        }
        BeforeOperationArgs before = new BeforeOperationArgs(key, data);
        for (AbstractOperationServicePlugIn p : plugins) {
            p.beforeExecuteOperationTransaction(before);
            if (before.isCancel()) {
                fail(result, before.getCancelMessage());
                return result;
            }
        }
        try (TXHandle tx = TX.required()) {
            try {
                BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(key, data);
                for (AbstractOperationServicePlugIn p : plugins) {
                    p.beginOperationTransaction(begin);
                }
                if ("save".equals(core)) {
                    SaveServiceHelper.save(data);
                } else if ("delete".equals(core)) {
                    Object[] pks = new Object[data.length];
                    for (int i = 0; i < data.length; i++) {
                        pks[i] = data[i].getPkValue();
                    }
                    DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(entityId), pks);
                }
                for (DynamicObject d : data) {
                    result.getSuccessPkIds().add(d.getPkValue());
                }
            } catch (RuntimeException ex) {
                tx.markRollback();
                ex.printStackTrace();
                result.getSuccessPkIds().clear();
                fail(result, ex.getMessage() == null ? ex.toString() : ex.getMessage());
                return result;
            }
        }
        AfterOperationArgs after = new AfterOperationArgs(key, data);
        for (AbstractOperationServicePlugIn p : plugins) {
            p.afterExecuteOperationTransaction(after);
        }
        return result;
    }

    /** A save gives new rows (header and entry rows) their ids before the operation plugins run. */
    private static void assignIds(DynamicObject o) {
        if (o.getDynamicObjectType().getPrimaryKey() != null) {
            OrmEngine.assignPk(o.getDynamicObjectType(), o);
        }
        for (IDataEntityProperty p : o.getDynamicObjectType().getProperties()) {
            if (p instanceof EntryProp) {
                for (DynamicObject row : (DynamicObjectCollection) o.get(p.getName())) {
                    assignIds(row);
                }
            }
        }
    }

    /** Marks the result failed with the message; returns it. */
    public static OperationResult fail(OperationResult result, String message) {
        result.setSuccess(false);
        OperateErrorInfo info = new OperateErrorInfo();
        info.setMessage(message);
        result.getAllErrorInfo().add(info);
        return result;
    }
}
