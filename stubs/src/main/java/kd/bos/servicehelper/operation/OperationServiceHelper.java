// Stand-in for the host platform: OperationServiceHelper, runs an entity's operation (from its metadata) without a form.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.mvc.form.FormMeta;
import kd.bos.mvc.form.OperationRunner;

public class OperationServiceHelper {
    /** Runs the operation's plugins in a transaction, then its save or delete when the operation is of that type. */
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
                                                 OperateOption option) {
        JSONObject def = FormMeta.get(entityNumber).getOperation(operationKey);
        if (def == null) {
            throw new IllegalArgumentException("operation " + operationKey + " not defined on " + entityNumber);
        }
        String type = def.getString("type") == null ? operationKey : def.getString("type");
        String core = "save".equals(type) || "submit".equals(type) ? "save" : "delete".equals(type) ? "delete" : null;
        AbstractOperate op = new AbstractOperate(operationKey, type, option);
        JSONArray plugins = def.getJSONArray("plugins");
        return OperationRunner.run(op, plugins == null ? new ArrayList<String>() : plugins.toJavaList(String.class),
                dataEntities, entityNumber, core);
    }
}
