// Stand-in for the host platform: MessageBoxClosedEvent.
package kd.bos.form.events;

public class MessageBoxClosedEvent {
}
