// Stand-in for the host platform: BeforeClickEvent.
package kd.bos.form.control.events;

public class BeforeClickEvent {
}
