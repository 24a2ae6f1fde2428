// Stand-in for the host platform: TreeListModel.
package kd.bos.mvc.list;

public class TreeListModel {
}
