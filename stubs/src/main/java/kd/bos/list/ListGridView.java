// Stand-in for the host platform: the grid layout of a list.
package kd.bos.list;

import kd.bos.form.control.Control;

public class ListGridView extends Control {
    public ListGridView() {
    }

    public ListGridView(String key) {
        super(key);
    }
}
