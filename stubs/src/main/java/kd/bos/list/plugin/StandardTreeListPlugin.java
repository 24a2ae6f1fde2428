// Stand-in for the host platform: tree list plugin whose tree is the group base data of the listed entity.
package kd.bos.list.plugin;

import java.util.EventObject;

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

    /** Root "0" with the group records below it. */
    private TreeNode buildGroupTree(GroupProp prop) {
        String billFormId = ((IListView) getView()).getBillFormId();
        LocaleString caption = EntityMetadataCache.getDataEntityType(billFormId).getDisplayName();
        TreeNode root = new TreeNode("", ROOT_ID, caption == null ? billFormId : caption.toString());
        if (prop == null || StringUtils.isBlank(prop.getBaseEntityId())) {
            return root;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(prop.getBaseEntityId(), "id,name", new QFilter[0], "id asc");
        for (DynamicObject row : rows) {
            root.addChild(new TreeNode(ROOT_ID, row.getString("id"), row.getString("name")));
        }
        return root;
    }

    /** Below the root, only rows of the current group. */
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
        e.getCustomQFilters().add(new QFilter(model.getGroupProp().getName() + ".id", "=", Long.valueOf(current.toString())));
    }

    /** "btndel" deletes the current group record and rebuilds the tree. */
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
        ((TreeListView) getView()).initializeTree();
        if (current != null && model.getRoot().getTreeNode(current.toString()) != null) {
            model.setCurrentNodeId(current);
        }
        reload();
    }
}
