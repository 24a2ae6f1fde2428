// Stand-in for the host platform: TreeNodeClickListener.
package kd.bos.form.control.events;

public interface TreeNodeClickListener {
}
