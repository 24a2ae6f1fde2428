// Stand-in for the host platform: BeforeItemClickEvent.
package kd.bos.form.control.events;

public class BeforeItemClickEvent {
}
