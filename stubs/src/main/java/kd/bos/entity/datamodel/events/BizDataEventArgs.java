// Stand-in for the host platform: createNewData; a plugin may supply the data entity to use.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

public class BizDataEventArgs extends EventObject {
    private DynamicObject dataEntity;

    public BizDataEventArgs(Object source) {
        super(source);
    }

    public DynamicObject getDataEntity() { return dataEntity; }
    public void setDataEntity(DynamicObject dataEntity) { this.dataEntity = dataEntity; }
}
