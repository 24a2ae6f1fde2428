// Stand-in for the host platform: BeforeBindDataEvent.
package kd.bos.form.events;

public class BeforeBindDataEvent {
}
