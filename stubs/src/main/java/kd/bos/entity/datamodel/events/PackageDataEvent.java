// Stand-in for the host platform: a list cell is being formatted (source: the column).
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

public class PackageDataEvent extends EventObject {
    private final String colKey;
    private final DynamicObject rowData;
    private Object formatValue;

    public PackageDataEvent(Object source, String colKey, DynamicObject rowData, Object formatValue) {
        super(source);
        this.colKey = colKey;
        this.rowData = rowData;
        this.formatValue = formatValue;
    }

    public String getColKey() { return colKey; }
    public DynamicObject getRowData() { return rowData; }
    public Object getFormatValue() { return formatValue; }
    public void setFormatValue(Object formatValue) { this.formatValue = formatValue; }
}
