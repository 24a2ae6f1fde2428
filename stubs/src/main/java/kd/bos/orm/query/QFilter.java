// Stand-in for the host platform: QFilter, a condition on entity properties rendered as SQL with parameters.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class QFilter {
    /** Turns a property name into a column expression and a value into the column's SQL value (NONE: no column value can equal it). */
    public interface Resolver {
        Object NONE = new Object();

        String column(String property);

        Object value(String property, Object value);
    }

    private final String property;
    private final String cp;
    private final Object value;
    private final List<String> links = new ArrayList<>();
    private final List<QFilter> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        links.add("AND");
        nests.add(filter);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        links.add("OR");
        nests.add(filter);
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** Conditions are joined left to right: ((a AND b) OR c). */
    public String toSql(Resolver resolver, List<Object> params) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < links.size(); i++) {
            sb.append('(');
        }
        sb.append(own(resolver, params));
        for (int i = 0; i < links.size(); i++) {
            sb.append(' ').append(links.get(i)).append(' ').append(nests.get(i).toSql(resolver, params)).append(')');
        }
        return sb.toString();
    }

    private String own(Resolver resolver, List<Object> params) {
        String col = resolver.column(property);
        switch (cp) {
            case "is null":
                return col + " IS NULL";
            case "in":
            case "not in":
                return inList(resolver, params, col);
            case "like":
                params.add(value == null ? null : String.valueOf(value));
                return col + " LIKE ?";
            case "=":
            case "!=":
            case "<>":
                Object v = resolver.value(property, value);
                if (v == Resolver.NONE) {
                    return "!=".equals(cp) || "<>".equals(cp) ? col + " IS NOT NULL" : "1=0";
                }
                if (v == null) {
                    return col + ("=".equals(cp) ? " IS NULL" : " IS NOT NULL");
                }
                params.add(v);
                return col + " " + ("!=".equals(cp) ? "<>" : cp) + " ?";
            // Any other compare type, such as ">", "<", ">=", "<=" or "is not null", throws here
            // in this stub, unlike the platform's QFilter, which accepts these comparisons.
            default:
                throw new IllegalArgumentException("QFilter: unsupported compare type " + cp);
        }
    }

    private String inList(Resolver resolver, List<Object> params, String col) {
        List<Object> vals = new ArrayList<>();
        for (Object o : values(value)) {
            Object v = resolver.value(property, o);
            if (v != null && v != Resolver.NONE) {
                vals.add(v);
            }
        }
        boolean not = "not in".equals(cp);
        if (vals.isEmpty()) {
            return not ? "1=1" : "1=0";
        }
        StringBuilder sb = new StringBuilder(col).append(not ? " NOT IN (" : " IN (");
        for (int i = 0; i < vals.size(); i++) {
            sb.append(i == 0 ? "?" : ",?");
            params.add(vals.get(i));
        }
        return sb.append(')').toString();
    }

    private static List<Object> values(Object v) {
        List<Object> list = new ArrayList<>();
        if (v instanceof Collection) {
            list.addAll((Collection<?>) v);
        } else if (v instanceof Object[]) {
            list.addAll(Arrays.asList((Object[]) v));
        } else {
            list.add(v);
        }
        return list;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + " " + (value instanceof Object[] ? Arrays.toString((Object[]) value) : value));
        for (int i = 0; i < links.size(); i++) {
            sb.insert(0, '(').append(' ').append(links.get(i)).append(' ').append(nests.get(i)).append(')');
        }
        return sb.toString();
    }
}
