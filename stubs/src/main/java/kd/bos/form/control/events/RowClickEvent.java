// Stand-in for the host platform: RowClickEvent.
package kd.bos.form.control.events;

public class RowClickEvent {
}
