// Stand-in for the host platform: a search box firing search on enter.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
    private final List<SearchEnterListener> enterListeners = new ArrayList<>();
    private final List<String> fieldNames = new ArrayList<>();

    public List<String> getFieldNames() { return fieldNames; }

    public void addEnterListener(SearchEnterListener listener) {
        if (!enterListeners.contains(listener)) {
            enterListeners.add(listener);
        }
    }

    /** The user types text and presses enter. */
    public void search(String text) {
        SearchEnterEvent e = new SearchEnterEvent(this, text, fieldNames);
        for (SearchEnterListener l : new ArrayList<>(enterListeners)) {
            l.search(e);
        }
    }
}
