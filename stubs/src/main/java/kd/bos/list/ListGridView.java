// Stand-in for the host platform: ListGridView.
package kd.bos.list;

public class ListGridView {
}
