// Stand-in for the host platform: RefreshNodeEvent.
package kd.bos.form.control.events;

public class RefreshNodeEvent {
}
