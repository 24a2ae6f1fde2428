// Stand-in for the host platform: SetFilterEvent.
package kd.bos.form.events;

public class SetFilterEvent {
}
