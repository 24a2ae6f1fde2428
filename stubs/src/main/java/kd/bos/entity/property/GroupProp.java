// Stand-in for the host platform: the "group" base data field that groups a tree list.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class GroupProp extends BasedataProp {
    public boolean isNeedRefreshTree() {
        return true;
    }

    public String getGroupTableName() {
        DynamicObjectType groupType = getComplexType();
        return groupType == null ? null : groupType.getAlias();
    }
}
