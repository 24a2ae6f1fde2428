// Stand-in for the host platform: ItemClickEvent.
package kd.bos.form.control.events;

public class ItemClickEvent {
}
