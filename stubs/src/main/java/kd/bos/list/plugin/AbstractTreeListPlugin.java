// Stand-in for the host platform: base of tree list plugins (tree building, node refresh, search, tree toolbar).
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.list.ITreeListView;

public class AbstractTreeListPlugin extends AbstractListPlugin implements SearchEnterListener {

    public void initializeTree(EventObject e) {
    }

    /** Node refresh: a plugin puts the node's children into the event (setChildNodes). */
    public void refreshNode(RefreshNodeEvent e) {
    }

    public void treeToolbarClick(EventObject e) {
    }

    @Override
    public void search(SearchEnterEvent evt) {
    }

    public ITreeListView getTreeListView() {
        return getView() instanceof ITreeListView ? (ITreeListView) getView() : null;
    }

    public ITreeModel getTreeModel() {
        ITreeListView view = getTreeListView();
        return view == null ? null : view.getTreeModel();
    }
}
