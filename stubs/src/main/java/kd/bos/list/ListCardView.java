// Stand-in for the host platform: ListCardView.
package kd.bos.list;

public class ListCardView {
}
