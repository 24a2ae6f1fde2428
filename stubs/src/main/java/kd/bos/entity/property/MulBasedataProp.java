// Stand-in for the host platform: multi base data field property; its rows hold fbasedataid and fbasedataid_id.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.validate.IValidatorHanlder;

public class MulBasedataProp extends DynamicCollectionProperty implements IValidatorHanlder {
    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }
}
