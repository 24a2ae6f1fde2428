// Stand-in for the host platform: RowClickEventListener.
package kd.bos.form.control.events;

public interface RowClickEventListener {
}
