// Stand-in for the host platform: ClickListener.
package kd.bos.form.control.events;

public interface ClickListener {
}
