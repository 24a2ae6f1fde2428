// Stand-in for the host platform: SearchEnterEvent.
package kd.bos.form.control.events;

public class SearchEnterEvent {
}
