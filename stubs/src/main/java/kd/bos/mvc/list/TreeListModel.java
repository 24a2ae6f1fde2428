// Stand-in for the host platform: the tree model of a tree list (root, current node, group field).
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.tree.TreeNode;

public class TreeListModel implements ITreeModel {
    private final TreeListView view;
    private TreeNode root;
    private Object currentNodeId;
    private GroupProp groupProp;
    private boolean gobackToRoot = true;

    public TreeListModel(TreeListView view) {
        this.view = view;
    }

    public TreeNode getRoot() {
        return root;
    }

    public void setRoot(TreeNode root) {
        this.root = root;
    }

    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    public void setCurrentNodeId(Object currentNodeId) {
        this.currentNodeId = currentNodeId;
    }

    public GroupProp getGroupProp() {
        return groupProp;
    }

    public void setGroupProp(GroupProp groupProp) {
        this.groupProp = groupProp;
    }

    public boolean isGobackToRoot() {
        return gobackToRoot;
    }

    public void setGobackToRoot(boolean gobackToRoot) {
        this.gobackToRoot = gobackToRoot;
    }

    /** Asks the plugins for the children of the node and puts them under it. */
    public void refreshNode(Object nodeId) {
        List<TreeNode> children = view.fireRefreshNode(nodeId);
        TreeNode node = root == null || nodeId == null ? null : root.getTreeNode(nodeId.toString());
        if (node != null && children != null && node.getChildren() != children) {
            node.setChildren(children);
        }
    }
}
