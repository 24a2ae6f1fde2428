// Stand-in for the host platform: one fetched row, its fields named as selected (case does not matter).
package kd.bos.algo;

import java.util.List;

public class Row {
    private final List<String> fields;
    private final Object[] values;

    public Row(List<String> fields, Object[] values) {
        this.fields = fields;
        this.values = values;
    }

    public Object get(String field) {
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i).equalsIgnoreCase(field)) {
                return values[i];
            }
        }
        throw new IllegalArgumentException("no field " + field + " in " + fields);
    }

    public String getString(String field) {
        Object value = get(field);
        return value == null ? null : value.toString();
    }

    public Integer getInteger(String field) {
        Object value = get(field);
        return value == null ? null : value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
    }
}
