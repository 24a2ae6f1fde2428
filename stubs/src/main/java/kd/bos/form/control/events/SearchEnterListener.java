// Stand-in for the host platform: SearchEnterListener.
package kd.bos.form.control.events;

public interface SearchEnterListener {
}
