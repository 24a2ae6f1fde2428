// Stand-in for the host platform: arguments of the operation event raised after the transaction.
package kd.bos.entity.plugin.args;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

public class AfterOperationArgs extends OperationArgs {
    public AfterOperationArgs(String operationKey, DynamicObject[] dataEntities) {
        super(operationKey, dataEntities);
    }

    public List<ExtendedDataEntity> getSelectedRows() {
        List<ExtendedDataEntity> rows = new ArrayList<>(getDataEntities().length);
        for (DynamicObject dataEntity : getDataEntities()) {
            rows.add(new ExtendedDataEntity(dataEntity));
        }
        return rows;
    }
}
