// Stand-in for the host platform: ListRowClickEvent.
package kd.bos.list.events;

public class ListRowClickEvent {
}
