// Stand-in for the host platform: tree list plugin whose tree is the group base data of the listed entity.
package kd.bos.list.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.mvc.list.TreeListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class StandardTreeListPlugin extends AbstractTreeListPlugin {
    public static final String ROOT_ID = "0";

    @Override
    public void initializeTree(EventObject e) {
        ITreeModel model = getTreeModel();
        if (model == null) {
            return;
        }
        model.setRoot(buildGroupTree(model.getGroupProp()));
        model.setCurrentNodeId(ROOT_ID);
    }

    /** Root "0" with the group records (by their "parent" when the group entity has one) below it. */
    private TreeNode buildGroupTree(GroupProp prop) {
        String billFormId = ((IListView) getView()).getBillFormId();
        LocaleString caption = EntityMetadataCache.getDataEntityType(billFormId).getDisplayName();
        TreeNode root = new TreeNode("", ROOT_ID, caption == null ? billFormId : caption.toString());
        root.setIsOpened(true);
        if (prop == null || StringUtils.isBlank(prop.getBaseEntityId())) {
            return root;
        }
        String groupEntity = prop.getBaseEntityId();
        boolean hasParent = EntityMetadataCache.getDataEntityType(groupEntity).getProperty("parent") != null;
        DynamicObjectCollection rows = QueryServiceHelper.query(groupEntity, hasParent ? "id,name,parent" : "id,name",
                new QFilter[0], "id asc");
        Map<String, TreeNode> nodes = new HashMap<>();
        List<String> parents = new ArrayList<>();
        for (DynamicObject row : rows) {
            String id = row.getString("id");
            String parent = hasParent ? row.getString("parent") : null;
            nodes.put(id, new TreeNode(ROOT_ID, id, row.getString("name")));
            parents.add(parent);
        }
        int i = 0;
        for (DynamicObject row : rows) {
            TreeNode node = nodes.get(row.getString("id"));
            TreeNode parent = nodes.get(parents.get(i++));
            if (parent == null || parent == node) {
                root.addChild(node);
            } else {
                node.setParentid(parent.getId());
                parent.addChild(node);
            }
        }
        return root;
    }

    /** Below the root, only rows of the current group and its sub groups. */
    @Override
    public void setFilter(SetFilterEvent e) {
        ITreeModel model = getTreeModel();
        if (model == null || model.getRoot() == null || model.getGroupProp() == null) {
            return;
        }
        Object current = model.getCurrentNodeId();
        if (current == null || StringUtils.isBlank(current.toString()) || model.getRoot().getId().equals(current)) {
            return;
        }
        TreeNode node = model.getRoot().getTreeNode(current.toString());
        List<Long> ids = new ArrayList<>();
        collectIds(node, current.toString(), ids);
        e.getCustomQFilters().add(new QFilter(model.getGroupProp().getName() + ".id", "in", ids));
    }

    private static void collectIds(TreeNode node, String id, List<Long> ids) {
        ids.add(Long.valueOf(id));
        if (node != null && node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                collectIds(child, child.getId(), ids);
            }
        }
    }

    /** "btndel" deletes the current group record, "btnrefresh" rebuilds the tree. */
    @Override
    public void treeToolbarClick(EventObject e) {
        String key = ((Control) e.getSource()).getKey();
        ITreeModel model = getTreeModel();
        if (model == null) {
            return;
        }
        Object current = model.getCurrentNodeId();
        if ("btndel".equalsIgnoreCase(key) && current != null && StringUtils.isNotBlank(current.toString())
                && !model.getRoot().getId().equals(current) && model.getGroupProp() != null) {
            DeleteServiceHelper.delete(model.getGroupProp().getBaseEntityId(), new Object[]{Long.valueOf(current.toString())});
            rebuildTree();
        } else if ("btnrefresh".equalsIgnoreCase(key)) {
            rebuildTree();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        if ("group_bar_add".equals(evt.getActionId()) || "group_bar_edit".equals(evt.getActionId())) {
            rebuildTree();
        }
    }

    private void rebuildTree() {
        ITreeModel model = getTreeModel();
        Object current = model.getCurrentNodeId();
        if (getView() instanceof TreeListView) {
            ((TreeListView) getView()).initializeTree();
        } else {
            initializeTree(new EventObject(this));
        }
        if (current != null && model.getRoot().getTreeNode(current.toString()) != null) {
            model.setCurrentNodeId(current);
        }
        reload();
    }
}
