// Stand-in for the host platform: the box of chosen items beside a selection list.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueTextItem;
import kd.bos.form.control.Control;

public class F7SelectedList extends Control {
    private final List<ValueTextItem> items = new ArrayList<>();

    /** Adds the items whose value is not there yet. */
    public void addItems(List<ValueTextItem> newItems) {
        for (ValueTextItem item : newItems) {
            boolean present = false;
            for (ValueTextItem old : items) {
                present |= old.getValue() != null && old.getValue().equals(item.getValue());
            }
            if (!present) {
                items.add(item);
            }
        }
    }

    public List<ValueTextItem> getItems() {
        return items;
    }
}
