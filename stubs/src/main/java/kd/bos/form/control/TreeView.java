// Stand-in for the host platform: TreeView.
package kd.bos.form.control;

public class TreeView {
}
