// Stand-in for the host platform: arguments of the operation event raised after the transaction.
package kd.bos.entity.plugin.args;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

public class AfterOperationArgs {
    private final String operationKey;
    private final DynamicObject[] dataEntities;

    public AfterOperationArgs(String operationKey, DynamicObject[] dataEntities) {
        this.operationKey = operationKey;
        this.dataEntities = dataEntities;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }

    public List<ExtendedDataEntity> getSelectedRows() {
        List<ExtendedDataEntity> rows = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            rows.add(new ExtendedDataEntity(dataEntity));
        }
        return rows;
    }
}
