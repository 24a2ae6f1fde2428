// Stand-in for the host platform: the "group" base data field that groups a tree list.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class GroupProp extends BasedataProp {
    private boolean needRefreshTree = true;

    public boolean isNeedRefreshTree() {
        return needRefreshTree;
    }

    public void setNeedRefreshTree(boolean needRefreshTree) {
        this.needRefreshTree = needRefreshTree;
    }

    public String getGroupTableName() {
        DynamicObjectType groupType = getComplexType();
        return groupType == null ? null : groupType.getAlias();
    }
}
