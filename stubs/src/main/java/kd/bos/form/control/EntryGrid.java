// Stand-in for the host platform: the grid of an entry; holds its column edits and bind listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;

public class EntryGrid extends AbstractGrid {
    private final List<EntryGridBindDataListener> dataBindListeners = new ArrayList<>();
    private final List<Control> controls = new ArrayList<>();
    private List<Integer> shownRows;

    public void addDataBindListener(EntryGridBindDataListener listener) {
        if (!dataBindListeners.contains(listener)) {
            dataBindListeners.add(listener);
        }
    }

    public List<EntryGridBindDataListener> getDataBindListeners() { return dataBindListeners; }
    public List<Control> getControls() { return controls; }
    public void setStopUpdateCell(boolean stopUpdateCell) { }

    /** Row indexes shown after the last bind (null until bound). */
    public List<Integer> getShownRows() { return shownRows; }

    public void fireBindData(EntryGridBindDataEvent e) {
        for (EntryGridBindDataListener l : new ArrayList<>(dataBindListeners)) {
            l.entryGridBindData(e);
        }
        List<Integer> rows = new ArrayList<>();
        for (kd.bos.entity.datamodel.RowDataEntity r : e.getRows()) {
            if (r != null) {
                rows.add(r.getRowIndex());
            }
        }
        shownRows = rows;
    }
}
