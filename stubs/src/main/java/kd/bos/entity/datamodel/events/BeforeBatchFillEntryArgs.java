// Stand-in for the host platform: an entry column is about to be batch filled; the predicate picks rows.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.function.Predicate;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class BeforeBatchFillEntryArgs extends EventObject {
    private Predicate<RowItem> predicate = r -> true;

    public BeforeBatchFillEntryArgs(Object source) {
        super(source);
    }

    public Predicate<RowItem> getPredicate() { return predicate; }
    public void setPredicate(Predicate<RowItem> predicate) { this.predicate = predicate; }

    public static class RowItem {
        private final IDataEntityProperty selProp;
        private final int row;
        private final Object value;

        public RowItem(IDataEntityProperty selProp, int row, Object value) {
            this.selProp = selProp;
            this.row = row;
            this.value = value;
        }

        public IDataEntityProperty getSelProp() { return selProp; }
        public int getRow() { return row; }
        public Object getValue() { return value; }
    }
}
