// Stand-in for the host platform: BeforeShowBillFormEvent.
package kd.bos.list.events;

public class BeforeShowBillFormEvent {
}
