// Stand-in for the host platform: what a user does on list and tree list forms (the list side of the form host).
package kd.bos.mvc.list;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormHost;

public class ListHost {
    /** The user ticks the rows with these primary keys. */
    public static void selectRows(IFormView view, Object... pks) {
        ((ListView) view).selectRows(pks);
    }

    /** The user clicks a row of the current page (listRowClick). */
    public static void clickRow(IFormView view, int row) {
        ((ListView) view).clickRow(row);
    }

    /** The user double-clicks a row of the current page (listRowDoubleClick, then the bill or the lookup return). */
    public static void doubleClickRow(IFormView view, int row) {
        ((ListView) view).doubleClickRow(row);
    }

    /** The list shows rows start .. start+limit-1 (setFilter, getData, beforePackageData, packageData). */
    public static DynamicObjectCollection fetchPage(IFormView view, int start, int limit) {
        return ((ListView) view).fetchPage(start, limit);
    }

    /** The formatted cells of the current page, by column key. */
    public static List<Map<String, Object>> getPageCells(IFormView view) {
        return ((ListView) view).getPageCells();
    }

    /** The user searches in the filter container with fast filter values ("FieldName", "Value" lists). */
    public static void fastFilterSearch(IFormView view, List<Map<String, List<Object>>> values) {
        ((ListView) view).fastFilterSearch(values);
    }

    /** A lookup list returns its selected rows and closes. */
    public static void returnSelectedRows(IFormView view) {
        ((ListView) view).returnSelectedRows();
    }

    /** The user clicks a tree node: it becomes current and the list reloads. */
    public static void clickTreeNode(IFormView view, String parentId, String nodeId) {
        ((TreeListView) view).getTreeView().treeNodeClick(parentId, nodeId);
    }

    /** The user expands or refreshes a tree node: refreshNode, the children it gives go under it. */
    public static List<TreeNode> refreshTreeNode(IFormView view, String nodeId) {
        return ((TreeListView) view).refreshTreeNode(nodeId);
    }

    /** The user clicks a button of the tree's toolbar (btnnew, btnedit, btndel, ...). */
    public static void treeToolbarClick(IFormView view, String key) {
        ((TreeListView) view).treeToolbarClick(key);
    }

    /** The user searches in a search box (the tree's search box on tree lists). */
    public static void search(IFormView view, String searchKey, String text) {
        FormHost.search(view, searchKey, text);
    }
}
