// Stand-in for the host platform: base data field property; its type is the referenced entity, resolved on first use.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.validate.IValidatorHanlder;

public class BasedataProp extends DynamicComplexProperty implements IValidatorHanlder {
    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /**
     * The name is ignored in this stub; the platform's BasedataProp stores it.
     */
    public void setRefIdPropName(String refIdPropName) {
    }

    /**
     * The property is ignored here too; the platform's class keeps it.
     */
    public void setRefIdProp(DynamicSimpleProperty refIdProp) {
    }

    @Override
    public DynamicObjectType getComplexType() {
        DynamicObjectType type = super.getComplexType();
        if (type == null && baseEntityId != null) {
            type = EntityMetadataCache.getDataEntityType(baseEntityId);
            setComplexType(type);
        }
        return type;
    }
}
