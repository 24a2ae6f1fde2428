// Stand-in for the host platform: EntryGridBindDataListener.
package kd.bos.form.control.events;

public interface EntryGridBindDataListener {
}
