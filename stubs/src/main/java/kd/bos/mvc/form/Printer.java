// Stand-in for the host platform: readable text of data entities, values and trees (for FormView.print).
package kd.bos.mvc.form;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;

public class Printer {
    public static void data(StringBuilder sb, DynamicObject obj, String indent) {
        StringBuilder head = new StringBuilder();
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (p instanceof DynamicCollectionProperty && !(p instanceof MulBasedataProp)) {
                continue;
            }
            Object v = obj.get(p.getName());
            if (v == null || (v instanceof Collection && ((Collection<?>) v).isEmpty())
                    || (v instanceof ILocaleString && ((ILocaleString) v).getLocaleValue() == null)) {
                continue;
            }
            head.append(head.length() == 0 ? "" : ", ").append(p.getName()).append('=').append(value(v));
        }
        sb.append(indent).append("Data: {").append(head).append("}\n");
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (p instanceof DynamicCollectionProperty && !(p instanceof MulBasedataProp)) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.getName());
                sb.append(indent).append("Entry ").append(p.getName()).append(": ").append(rows.size()).append(" rows\n");
                for (int i = 0; i < rows.size(); i++) {
                    sb.append(indent).append("  ").append(i).append(": ");
                    StringBuilder row = new StringBuilder();
                    data(row, rows.get(i), "");
                    sb.append(row.substring("Data: ".length()));
                }
            }
        }
    }

    public static String value(Object v) {
        if (v == null) {
            return "null";
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            StringBuilder sb = new StringBuilder("#").append(o.getPkValue());
            for (String k : new String[]{"number", "name", "fbasedataid"}) {
                if (o.getDataEntityType().getProperty(k) != null && o.get(k) != null) {
                    sb.append(' ').append(value(o.get(k)));
                }
            }
            return sb.toString();
        }
        if (v instanceof Collection) {
            StringBuilder sb = new StringBuilder("[");
            for (Object o : (Collection<?>) v) {
                sb.append(sb.length() == 1 ? "" : ", ").append(value(o));
            }
            return sb.append(']').toString();
        }
        if (v instanceof Object[]) {
            StringBuilder sb = new StringBuilder("[");
            for (Object o : (Object[]) v) {
                sb.append(sb.length() == 1 ? "" : ", ").append(value(o));
            }
            return sb.append(']').toString();
        }
        if (v instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                sb.append(sb.length() == 1 ? "" : ", ").append(e.getKey()).append('=').append(value(e.getValue()));
            }
            return sb.append('}').toString();
        }
        return v.toString();
    }

    public static String tree(TreeView tree) {
        StringBuilder sb = new StringBuilder();
        for (TreeNode n : tree.getNodes()) {
            node(sb, n);
        }
        if (tree.getFocusNode() != null) {
            sb.append(" focus=").append(tree.getFocusNode().getId());
        }
        return sb.toString();
    }

    private static void node(StringBuilder sb, TreeNode n) {
        sb.append(n.getText() == null ? n.getId() : n.getText());
        if (n.getChildren() != null && !n.getChildren().isEmpty()) {
            sb.append(" (");
            boolean first = true;
            for (TreeNode c : n.getChildren()) {
                sb.append(first ? "" : ", ");
                first = false;
                node(sb, c);
            }
            sb.append(')');
        }
    }
}
