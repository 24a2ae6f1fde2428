// Stand-in for the host platform: ListRowClickListener.
package kd.bos.list.events;

public interface ListRowClickListener {
}
