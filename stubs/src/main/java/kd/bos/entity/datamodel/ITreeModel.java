// Stand-in for the host platform: the model of a tree (root node and current node).
package kd.bos.entity.datamodel;

import kd.bos.entity.property.GroupProp;
import kd.bos.entity.tree.TreeNode;

public interface ITreeModel {
    TreeNode getRoot();
    void setRoot(TreeNode root);
    Object getCurrentNodeId();
    void setCurrentNodeId(Object nodeId);
    void refreshNode(Object nodeId);
    GroupProp getGroupProp();
}
