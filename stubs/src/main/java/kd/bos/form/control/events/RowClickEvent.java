// Stand-in for the host platform: a grid row was clicked.
package kd.bos.form.control.events;

import java.util.EventObject;

public class RowClickEvent extends EventObject {
    private final int row;
    private final String fieldKey;

    public RowClickEvent(Object source, int row, String fieldKey) {
        super(source);
        this.row = row;
        this.fieldKey = fieldKey;
    }

    public int getRow() { return row; }
    public String getFieldKey() { return fieldKey; }
}
