// Stand-in for the host platform: fetched rows, read once in order.
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

/**
 * Opening closes nothing here (close below has an empty body), while the platform's DataSet holds
 * query resources until closed.
 */
public class DataSet implements Iterator<Row>, AutoCloseable {
    private final List<String> fields;
    private final Iterator<Object[]> rows;

    public DataSet(List<String> fields, List<Object[]> rows) {
        this.fields = fields;
        this.rows = rows.iterator();
    }

    @Override
    public boolean hasNext() {
        return rows.hasNext();
    }

    @Override
    public Row next() {
        return new Row(fields, rows.next());
    }

    @Override
    public void close() {
    }
}
