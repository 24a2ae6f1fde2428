// Stand-in for the host platform: EntryGridBindDataEvent.
package kd.bos.form.control.events;

public class EntryGridBindDataEvent {
}
