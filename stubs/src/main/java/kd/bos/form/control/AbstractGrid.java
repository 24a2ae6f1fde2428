// Stand-in for the host platform: a grid over an entry, with row click listeners and state.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

public class AbstractGrid extends Control {
    protected final EntryState entryState = new EntryState();
    protected final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    public String getEntryKey() { return key; }
    public EntryState getEntryState() { return entryState; }

    public void addRowClickListener(RowClickEventListener listener) {
        if (!rowClickListeners.contains(listener)) {
            rowClickListeners.add(listener);
        }
    }

    public int[] getSelectRows() { return entryState.getSelectedRows(); }

    /** The user selects rows (the first one gets the focus). */
    public void selectRows(int... rows) {
        entryState.setSelectedRows(rows);
        entryState.setFocusRow(rows.length == 0 ? -1 : rows[0]);
    }

    /** The user clicks a row (and optionally a cell): focus and selection move, listeners hear it. */
    public void entryRowClick(int row, String fieldKey) {
        selectRows(row);
        entryState.setFocusField(fieldKey);
        RowClickEvent e = new RowClickEvent(this);
        for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
            l.entryRowClick(e);
        }
    }
}
