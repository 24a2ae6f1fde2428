// Stand-in for the host platform: a node of a tree control (id, parent id, text, data, children).
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class TreeNode {
    private String parentid;
    private String id;
    private String text;
    private Object data;
    private List<TreeNode> children;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public TreeNode(String parentid, String id, String text, Object data) {
        this(parentid, id, text);
        this.data = data;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Object getData() {
        return data;
    }

    /**
     * The type is ignored in this stub; the platform's TreeNode stores it on the node.
     */
    public void setType(String type) {
    }

    /**
     * The flag is ignored in this stub; the platform's TreeNode keeps whether the node shows
     * opened.
     */
    public void setIsOpened(boolean isOpened) {
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    public void addChild(int index, TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(index, child);
    }

    public TreeNode getTreeNode(String nodeId) {
        return getTreeNode(nodeId, Integer.MAX_VALUE);
    }

    // Depth-first search of this node and its descendants down to maxLevel levels below it.
    public TreeNode getTreeNode(String nodeId, int maxLevel) {
        if (nodeId == null) {
            return null;
        }
        if (nodeId.equals(id)) {
            return this;
        }
        if (maxLevel <= 0 || children == null) {
            return null;
        }
        for (TreeNode child : children) {
            TreeNode found = child.getTreeNode(nodeId, maxLevel - 1);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // Collects descendants whose text contains the search text, loading unloaded children on the way.
    public List<TreeNode> getTreeNodeListByText(List<TreeNode> result, String searchText, Consumer<TreeNode> loader, int maxCount) {
        if (children == null || children.isEmpty()) {
            if (loader != null) {
                loader.accept(this);
            }
        }
        if (children == null) {
            return result;
        }
        for (TreeNode child : children) {
            if (result.size() >= maxCount) {
                break;
            }
            if (child.getText() != null && searchText != null && child.getText().contains(searchText)) {
                result.add(child);
            }
            child.getTreeNodeListByText(result, searchText, loader, maxCount);
        }
        return result;
    }
}
