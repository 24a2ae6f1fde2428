// Stand-in for the host platform: the view of a tree list: a list whose rows follow the node chosen in the tree beside it.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ITreeListView;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.form.FormMeta;

/** The tree control is "treeview" (or the metadata's control of type treeview). */
public class TreeListView extends ListView implements ITreeListView, TreeNodeClickListener {
    protected final TreeListModel treeModel = new TreeListModel(this);

    @Override
    public void init(FormShowParameter parameter, FormMeta formMeta) {
        super.init(parameter, formMeta);
        if (entityMeta.exists()) {
            for (IDataEntityProperty p : EntityMetadataCache.getDataEntityType(billFormId).getProperties()) {
                if (p instanceof GroupProp) {
                    treeModel.setGroupProp((GroupProp) p);
                    break;
                }
            }
        }
    }

    @Override
    public ITreeModel getTreeModel() {
        return treeModel;
    }

    public TreeView getTreeView() {
        for (com.alibaba.fastjson.JSONObject def : meta.getControls()) {
            if ("treeview".equalsIgnoreCase(def.getString("type"))) {
                return getControl(def.getString("key"));
            }
        }
        return getControl("treeview");
    }

    protected void fireTree(Consumer<AbstractTreeListPlugin> event) {
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            if (p instanceof AbstractTreeListPlugin) {
                event.accept((AbstractTreeListPlugin) p);
            }
        }
    }

    /** The tree listens to its own node clicks first; tree list plugins hear the search boxes. */
    @Override
    protected Control createControl(String key) {
        Control c = super.createControl(key);
        if (c == null && "treeview".equalsIgnoreCase(key)) {
            c = new TreeView();
        }
        if (c instanceof TreeView) {
            ((TreeView) c).addTreeNodeClickListener(this);
        }
        if (c instanceof Search) {
            for (AbstractFormPlugin p : plugins) {
                if (p instanceof AbstractTreeListPlugin) {
                    ((Search) c).addEnterListener((AbstractTreeListPlugin) p);
                }
            }
        }
        return c;
    }

    /** initializeTree before the data is created and the list bound. */
    @Override
    protected void loadOrCreateData() {
        initializeTree();
        super.loadOrCreateData();
    }

    public void initializeTree() {
        final EventObject e = new EventObject(this);
        fireTree(p -> p.initializeTree(e));
    }

    /** A node click: it becomes the current node and the list reloads from its first page. */
    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        treeModel.setCurrentNodeId(e.getNodeId());
        pageStart = 0;
        selectedRows.clear();
        focusRowPkId = null;
        refresh();
    }

    /** Plugins' refreshNode for a node; the children they give. */
    List<TreeNode> fireRefreshNode(Object nodeId) {
        final RefreshNodeEvent e = new RefreshNodeEvent(getTreeView(), nodeId);
        fireTree(p -> p.refreshNode(e));
        return e.getChildNodes();
    }

    /** The user expands or refreshes a node: its children become those the plugins give. */
    public List<TreeNode> refreshTreeNode(String nodeId) {
        List<TreeNode> children = fireRefreshNode(nodeId);
        TreeNode node = treeModel.getRoot() == null ? null : treeModel.getRoot().getTreeNode(nodeId);
        if (node != null && children != null && node.getChildren() != children) {
            node.setChildren(children);
        }
        return children;
    }

    /** A click on a button of the tree's toolbar: treeToolbarClick to the tree list plugins. */
    public void treeToolbarClick(String key) {
        Control c = getControl(key);
        if (c == null) {
            c = new Control(key);
            c.setView(this);
        }
        final EventObject e = new EventObject(c);
        fireTree(p -> p.treeToolbarClick(e));
    }

    @Override
    protected void afterFastFilter() {
        if (treeModel.isGobackToRoot() && treeModel.getRoot() != null) {
            treeModel.setCurrentNodeId(treeModel.getRoot().getId());
        }
    }

    @Override
    protected void printData(StringBuilder sb) {
        if (treeModel.getRoot() != null) {
            sb.append("Tree: ");
            node(sb, treeModel.getRoot());
            sb.append(", current ").append(treeModel.getCurrentNodeId()).append('\n');
        }
        super.printData(sb);
    }

    private static void node(StringBuilder sb, TreeNode n) {
        sb.append(n.getText() == null ? n.getId() : n.getText()).append('[').append(n.getId()).append(']');
        if (n.getChildren() != null && !n.getChildren().isEmpty()) {
            sb.append(" (");
            for (int i = 0; i < n.getChildren().size(); i++) {
                sb.append(i == 0 ? "" : ", ");
                node(sb, n.getChildren().get(i));
            }
            sb.append(')');
        }
    }
}
