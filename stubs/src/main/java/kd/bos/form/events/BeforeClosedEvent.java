// Stand-in for the host platform: BeforeClosedEvent.
package kd.bos.form.events;

public class BeforeClosedEvent {
}
