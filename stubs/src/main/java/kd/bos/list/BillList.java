// Stand-in for the host platform: the list control of a list form (selection, focus row, binding the page).
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeBindDataEvent;
import kd.bos.form.events.BeforeBindDataListener;
import kd.bos.list.events.ListRowClickListener;

public class BillList extends Control {
    private final List<BeforeBindDataListener> beforeBindDataListeners = new ArrayList<>();
    private final List<ListRowClickListener> listRowClickListeners = new ArrayList<>();
    private String entryEntity;

    private IListView listView() {
        return (IListView) getView();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return listView().getSelectedRows();
    }

    /** The entry whose rows the list shows one per line (null: one line per bill). */
    public String getEntryEntity() {
        return entryEntity;
    }

    public void setEntryEntity(String entryEntity) {
        this.entryEntity = entryEntity;
    }

    public void addBeforeBindDataListener(BeforeBindDataListener listener) {
        if (!beforeBindDataListeners.contains(listener)) {
            beforeBindDataListeners.add(listener);
        }
    }

    public List<ListRowClickListener> getListRowClickListeners() {
        return listRowClickListeners;
    }

    /** Raises beforeBindData on the listeners, then (re)loads the current page. */
    public void bindData() {
        BeforeBindDataEvent e = new BeforeBindDataEvent(this);
        for (BeforeBindDataListener l : new ArrayList<>(beforeBindDataListeners)) {
            l.beforeBindData(e);
        }
        listView().refresh();
    }
}
