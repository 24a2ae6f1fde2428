// Stand-in for the host platform: a list column of operation links (each row gets its own copies of the items).
package kd.bos.list.column;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.operatecol.OperationColItem;

public class ListOperationColumnDesc extends AbstractColumnDesc {
    private final List<OperationColItem> operationColItems = new ArrayList<>();

    public ListOperationColumnDesc(String key) {
        super(key, key);
    }

    public List<OperationColItem> getOperationColItems() {
        return operationColItems;
    }

    /** Fresh items for one row, as packageData receives them. */
    public List<OperationColItem> createRowItems() {
        List<OperationColItem> result = new ArrayList<>();
        for (OperationColItem item : operationColItems) {
            OperationColItem copy = new OperationColItem(item.getOperationKey(), item.getOperationName());
            copy.setVisible(item.isVisible());
            copy.setLocked(item.isLocked());
            result.add(copy);
        }
        return result;
    }
}
