// Stand-in for the host platform: listener of a control's beforeBindData.
package kd.bos.form.events;

public interface BeforeBindDataListener {
    void beforeBindData(BeforeBindDataEvent evt);
}
