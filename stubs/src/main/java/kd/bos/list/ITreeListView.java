// Stand-in for the host platform: a list view with a tree beside the list.
package kd.bos.list;

import kd.bos.entity.datamodel.ITreeModel;

public interface ITreeListView extends IListView {
    ITreeModel getTreeModel();
}
