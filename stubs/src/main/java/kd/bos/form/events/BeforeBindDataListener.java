// Stand-in for the host platform: BeforeBindDataListener.
package kd.bos.form.events;

public interface BeforeBindDataListener {
}
