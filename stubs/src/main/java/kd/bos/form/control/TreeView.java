// Stand-in for the host platform: a tree control holding its nodes, expansion, focus and listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {
    private final List<TreeNodeClickListener> treeNodeClickListeners = new ArrayList<>();
    private final List<TreeNode> nodes = new ArrayList<>();
    private final Set<String> expanded = new LinkedHashSet<>();
    private final Set<String> shown = new LinkedHashSet<>();
    private TreeNode focusNode;

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        if (!treeNodeClickListeners.contains(listener)) {
            treeNodeClickListeners.add(listener);
        }
    }

    public void addNode(TreeNode node) {
        replace(node, true);
    }

    public void updateNode(TreeNode node) {
        replace(node, true);
    }

    private void replace(TreeNode node, boolean addIfMissing) {
        for (int i = 0; i < nodes.size(); i++) {
            if (nodes.get(i).getId() != null && nodes.get(i).getId().equals(node.getId())) {
                nodes.set(i, node);
                return;
            }
        }
        if (addIfMissing) {
            nodes.add(node);
        }
    }

    public List<TreeNode> getNodes() { return nodes; }
    public void expand(String nodeId) { expanded.add(nodeId); }
    public void showNode(String nodeId) { shown.add(nodeId); }
    public void focusNode(TreeNode node) { this.focusNode = node; }
    public TreeNode getFocusNode() { return focusNode; }
    /**
     * Ignored in this stub, as the call stores nothing; the platform's tree control uses it to
     * show or hide the root node.
     */
    public void setRootVisible(boolean rootVisible) { }

    /** A click on a node (by the user or by code): every listener gets treeNodeClick. */
    public void treeNodeClick(String parentId, String nodeId) {
        TreeNodeEvent e = new TreeNodeEvent(this, nodeId);
        for (TreeNodeClickListener l : new ArrayList<>(treeNodeClickListeners)) {
            l.treeNodeClick(e);
        }
    }
}
