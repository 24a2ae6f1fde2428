// Stand-in for the host platform: ClosedCallBackEvent.
package kd.bos.form.events;

public class ClosedCallBackEvent {
}
