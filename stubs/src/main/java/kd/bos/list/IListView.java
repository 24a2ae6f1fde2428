// Stand-in for the host platform: IListView.
package kd.bos.list;

public interface IListView {
}
