// Stand-in for the host platform: the ORM behind the service helpers (QFilter/select lists -> SQL over the metadata tables).
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;

public final class OrmEngine {
    static final DBRoute ROUTE = DBRoute.basedata;
    private static final int CHUNK = 500;
    private static final int REF_DEPTH = 2;

    private OrmEngine() {
    }

    public static MainEntityType type(String entity) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        if (type == null) {
            throw new IllegalArgumentException("unknown entity: " + entity);
        }
        return type;
    }

    /** All top-level field names of the entity, comma separated (pk first). */
    public static String allFields(String entity) {
        MainEntityType type = type(entity);
        List<String> names = new ArrayList<>();
        names.add(type.getPrimaryKey().getName());
        for (IDataEntityProperty p : type.getProperties()) {
            Kind k = kind(type, p);
            if (k == Kind.SIMPLE || k == Kind.BASEDATA || k == Kind.MULTILANG) {
                names.add(p.getName());
            }
        }
        return String.join(",", names);
    }

    // ---------------------------------------------------------------- metadata access

    enum Kind { PK, SIMPLE, MULTILANG, BASEDATA, ENTRY, NONE }

    static Kind kind(DynamicObjectType type, IDataEntityProperty p) {
        if (p == null) {
            return Kind.NONE;
        }
        if (type.getPrimaryKey() != null && p.getName().equals(type.getPrimaryKey().getName())) {
            return Kind.PK;
        }
        if (p instanceof EntryProp) {
            return Kind.ENTRY;
        }
        if (p instanceof MulBasedataProp) {
            return Kind.NONE;
        }
        if (p instanceof BasedataProp) {
            return empty(p.getAlias()) ? Kind.NONE : Kind.BASEDATA;
        }
        if (empty(p.getAlias()) || isRefId(type, p)) {
            return Kind.NONE;
        }
        if (p.getPropertyType() != null && ILocaleString.class.isAssignableFrom(p.getPropertyType())) {
            return Kind.MULTILANG;
        }
        return Kind.SIMPLE;
    }

    /** The "<basedata>_id" companion of a base data field shares its column; it is not a column of its own. */
    private static boolean isRefId(DynamicObjectType type, IDataEntityProperty p) {
        String name = p.getName();
        if (!name.endsWith("_id")) {
            return false;
        }
        IDataEntityProperty base = type.getProperty(name.substring(0, name.length() - 3));
        return base instanceof BasedataProp;
    }

    static String table(DynamicObjectType type) {
        return type.getAlias();
    }

    static String pkColumn(DynamicObjectType type, boolean entry) {
        IDataEntityProperty pk = type.getPrimaryKey();
        return pk != null && !empty(pk.getAlias()) ? pk.getAlias() : (entry ? "fentryid" : "fid");
    }

    static Class<?> pkClass(DynamicObjectType type) {
        IDataEntityProperty pk = type.getPrimaryKey();
        return pk == null || pk.getPropertyType() == null ? Long.class : pk.getPropertyType();
    }

    static DynamicObjectType itemType(IDataEntityProperty p) {
        return (DynamicObjectType) ((EntryProp) p).getDynamicCollectionItemPropertyType();
    }

    /** Property by name, by column, or the primary key by its name or column. */
    static IDataEntityProperty find(DynamicObjectType type, String name) {
        IDataEntityProperty p = type.getProperty(name);
        if (p != null) {
            return p;
        }
        for (IDataEntityProperty q : type.getProperties()) {
            if (name.equalsIgnoreCase(q.getName())) {
                return q;
            }
        }
        for (IDataEntityProperty q : type.getProperties()) {
            Kind k = kind(type, q);
            if ((k == Kind.SIMPLE || k == Kind.BASEDATA || k == Kind.MULTILANG || k == Kind.PK || k == Kind.ENTRY)
                    && name.equalsIgnoreCase(q.getAlias())) {
                return q;
            }
        }
        IDataEntityProperty pk = type.getPrimaryKey();
        if (pk != null && (name.equalsIgnoreCase(pk.getName()) || "id".equalsIgnoreCase(name))) {
            return pk;
        }
        return null;
    }

    static String lang() {
        return String.valueOf(Lang.get());
    }

    static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    // ---------------------------------------------------------------- from clause and name resolution

    /** A resolved name: its SQL expression and the Java type of its values. */
    static final class Col {
        final String expr;
        final Class<?> javaType;

        Col(String expr, Class<?> javaType) {
            this.expr = expr;
            this.javaType = javaType;
        }
    }

    /** Main table T0 plus the left joins that dotted names need. */
    static final class From implements QFilter.Resolver {
        final MainEntityType main;
        final StringBuilder joins = new StringBuilder();
        final List<Object> joinParams = new ArrayList<>();
        final Map<String, String> aliases = new HashMap<>();
        final Map<String, Col> cols = new HashMap<>();
        boolean multiplying;
        final List<String> entryPaths = new ArrayList<>();

        From(MainEntityType main) {
            this.main = main;
        }

        String sql() {
            return " FROM " + table(main) + " T0" + joins;
        }

        private String join(String path, String table, String on, boolean multiplies, Object... params) {
            String alias = aliases.get(path);
            if (alias == null) {
                alias = "T" + (aliases.size() + 1);
                aliases.put(path, alias);
                joins.append(" LEFT JOIN ").append(table).append(' ').append(alias).append(" ON ").append(on.replace("#", alias));
                joinParams.addAll(Arrays.asList(params));
                multiplying |= multiplies;
            }
            return alias;
        }

        Col resolve(String name) {
            Col col = cols.get(name);
            if (col == null) {
                col = walk(name);
                cols.put(name, col);
            }
            return col;
        }

        private Col walk(String name) {
            String[] parts = name.trim().split("\\.");
            DynamicObjectType type = main;
            String alias = "T0";
            boolean entry = false;
            String path = "";
            for (int i = 0; i < parts.length; i++) {
                String seg = parts[i].trim();
                boolean last = i == parts.length - 1;
                IDataEntityProperty p = find(type, seg);
                Kind k = kind(type, p);
                path = path.isEmpty() ? seg : path + "." + seg;
                String pkCol = pkColumn(type, entry);
                String ownerOn = "#." + (entry ? "fentryid" : "fid") + " = " + alias + "." + pkCol;
                switch (k) {
                    case PK:
                        check(last, name);
                        return new Col(alias + "." + pkCol, pkClass(type));
                    case SIMPLE:
                        check(last, name);
                        return new Col(alias + "." + p.getAlias(), p.getPropertyType());
                    case MULTILANG:
                        check(last, name);
                        String l = join(path, table(type) + "_L", ownerOn + " AND #.flocaleid = ?", false, lang());
                        return new Col("COALESCE(" + l + "." + p.getAlias() + ", " + alias + "." + p.getAlias() + ")", String.class);
                    case ENTRY:
                        check(!last, name);
                        DynamicObjectType et = itemType(p);
                        alias = join(path, table(et), "#.fid = " + alias + "." + pkCol, true);
                        if (type == main && !entryPaths.contains(p.getName())) {
                            entryPaths.add(p.getName());
                        }
                        type = et;
                        entry = true;
                        break;
                    case BASEDATA:
                        String idExpr = alias + "." + p.getAlias();
                        MainEntityType ref = type(((BasedataProp) p).getBaseEntityId());
                        if (last || (i == parts.length - 2 && find(ref, parts[i + 1].trim()) == ref.getPrimaryKey())) {
                            return new Col(idExpr, pkClass(ref));
                        }
                        alias = join(path + ">", table(ref), "#." + pkColumn(ref, false) + " = " + idExpr, false);
                        type = ref;
                        entry = false;
                        break;
                    default:
                        throw new IllegalArgumentException("unknown property '" + seg + "' in '" + name + "' of " + main.getName());
                }
            }
            throw new IllegalArgumentException("property path '" + name + "' does not end on a field");
        }

        private static void check(boolean ok, String name) {
            if (!ok) {
                throw new IllegalArgumentException("cannot use property path '" + name + "'");
            }
        }

        @Override
        public String column(String property) {
            return resolve(property).expr;
        }

        @Override
        public Object value(String property, Object value) {
            return toColumnValue(resolve(property).javaType, value);
        }
    }

    /** A value as the column holds it; NONE when the column can never hold it (a non-number for a number column). */
    static Object toColumnValue(Class<?> type, Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Character || v instanceof Enum) {
            v = v.toString();
        }
        if (v == null || type == null) {
            return v;
        }
        if (isNumber(type)) {
            if (v instanceof Boolean) {
                return (Boolean) v ? 1 : 0;
            }
            if (v instanceof String) {
                String s = ((String) v).trim();
                try {
                    return type == BigDecimal.class ? new BigDecimal(s) : (Object) Long.valueOf(s);
                } catch (NumberFormatException e) {
                    return QFilter.Resolver.NONE;
                }
            }
            return v;
        }
        if (type == Boolean.class || type == boolean.class) {
            if (v instanceof Boolean) {
                return (Boolean) v ? "1" : "0";
            }
            String s = v.toString();
            return "true".equalsIgnoreCase(s) ? "1" : "false".equalsIgnoreCase(s) ? "0" : s;
        }
        if (type == String.class && (v instanceof Number)) {
            return v.toString();
        }
        if (v instanceof Date && !(v instanceof java.sql.Timestamp)) {
            return new java.sql.Timestamp(((Date) v).getTime());
        }
        return v;
    }

    static boolean isNumber(Class<?> c) {
        return c == Long.class || c == long.class || c == Integer.class || c == int.class || c == BigDecimal.class
                || c == Short.class || c == short.class || c == Double.class || c == double.class;
    }

    /** A JDBC value as a property of the given type holds it. */
    static Object fromColumn(Class<?> type, Object v) {
        if (type == null) {
            return v;
        }
        if (type == Boolean.class || type == boolean.class) {
            return v == null ? Boolean.FALSE : (Boolean) ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
        }
        if (v == null) {
            return type == long.class ? (Object) 0L : type == int.class ? (Object) 0 : null;
        }
        if ((type == Long.class || type == long.class) && v instanceof Number) {
            return ((Number) v).longValue();
        }
        if ((type == Integer.class || type == int.class) && v instanceof Number) {
            return ((Number) v).intValue();
        }
        if (type == BigDecimal.class && v instanceof Number && !(v instanceof BigDecimal)) {
            return new BigDecimal(v.toString());
        }
        if (type == String.class && !(v instanceof String)) {
            return v.toString();
        }
        if (v instanceof java.sql.Timestamp && Date.class.isAssignableFrom(type)) {
            return new Date(((java.sql.Timestamp) v).getTime());
        }
        return v;
    }

    // ---------------------------------------------------------------- flat queries

    /** One selected item: the name it is selected by and the name it is returned as. */
    static final class Item {
        final String name;
        final String as;

        Item(String name, String as) {
            this.name = name;
            this.as = as;
        }
    }

    static List<Item> parseSelect(String select) {
        List<Item> items = new ArrayList<>();
        for (String raw : select.split(",")) {
            String s = raw.trim();
            if (s.isEmpty()) {
                continue;
            }
            String[] parts = s.split("(?i)\\s+as\\s+");
            items.add(new Item(parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim()));
        }
        return items;
    }

    /**
     * A SELECT built from a select list, filters and an order by; columns C0..Cn are the selected items.
     * Filters on entries that the select list does not name give one row per main row.
     */
    static final class Query {
        final From from;
        final List<Item> items;
        final List<Col> cols = new ArrayList<>();
        final String sql;
        final Object[] params;

        Query(MainEntityType type, String select, QFilter[] filters, String orderBy, int top) {
            from = new From(type);
            items = parseSelect(select);
            StringBuilder sel = new StringBuilder();
            for (Item item : items) {
                Col c = from.resolve(item.name);
                cols.add(c);
                sel.append(sel.length() == 0 ? "" : ", ").append(c.expr).append(" AS C").append(cols.size() - 1);
            }
            boolean selectsMultiplied = from.multiplying;
            List<Object> whereParams = new ArrayList<>();
            String where = where(from, filters, whereParams);
            List<String> order = new ArrayList<>();
            if (!empty(orderBy)) {
                for (String o : orderBy.split(",")) {
                    String[] p = o.trim().split("\\s+");
                    if (!p[0].isEmpty()) {
                        String dir = p.length > 1 && "desc".equalsIgnoreCase(p[1]) ? " DESC" : " ASC";
                        order.add(from.resolve(p[0]).expr + dir);
                    }
                }
            }
            boolean distinct = from.multiplying && !selectsMultiplied;
            if (distinct) {
                sel.append(", T0.").append(pkColumn(type, false)).append(" AS K");
                for (int i = 0; i < order.size(); i++) {
                    sel.append(", ").append(order.get(i).replaceAll(" (ASC|DESC)$", "")).append(" AS O").append(i);
                }
            }
            sql = "SELECT " + (distinct ? "DISTINCT " : "") + sel + from.sql() + where
                    + (order.isEmpty() ? "" : " ORDER BY " + String.join(", ", order)) + (top > 0 ? " LIMIT " + top : "");
            List<Object> all = new ArrayList<>(from.joinParams);
            all.addAll(whereParams);
            params = all.toArray();
        }

        List<Object[]> rows() {
            return DB.query(ROUTE, sql, params, rs -> {
                List<Object[]> rows = new ArrayList<>();
                while (rs.next()) {
                    Object[] row = new Object[items.size()];
                    for (int i = 0; i < row.length; i++) {
                        row[i] = fromColumn(cols.get(i).javaType, rs.getObject(i + 1));
                    }
                    rows.add(row);
                }
                return rows;
            });
        }
    }

    static String where(From from, QFilter[] filters, List<Object> params) {
        StringBuilder sb = new StringBuilder();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    sb.append(sb.length() == 0 ? " WHERE " : " AND ").append('(').append(f.toSql(from, params)).append(')');
                }
            }
        }
        return sb.toString();
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy, int top) {
        Query q = new Query(type(entity), select, filters, orderBy, top);
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (int i = 0; i < q.items.size(); i++) {
            Class<?> c = q.cols.get(i).javaType;
            rowType.addProperty(new DynamicSimpleProperty(q.items.get(i).as, c == null ? Object.class : c));
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (Object[] row : q.rows()) {
            DynamicObject o = new DynamicObject(rowType);
            for (int i = 0; i < row.length; i++) {
                o.set(q.items.get(i).as, row[i]);
            }
            result.add(o);
        }
        return result;
    }

    public static DataSet queryDataSet(String entity, String select, QFilter[] filters, String orderBy, int top) {
        Query q = new Query(type(entity), select, filters, orderBy, top);
        List<String> names = new ArrayList<>();
        for (Item item : q.items) {
            names.add(item.as);
        }
        return new DataSet(names, q.rows());
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !queryPrimaryKeys(entity, filters, null, 1).isEmpty();
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        MainEntityType type = type(entity);
        Query q = new Query(type, type.getPrimaryKey().getName(), filters, orderBy, -1);
        LinkedHashSet<Object> pks = new LinkedHashSet<>();
        for (Object[] row : q.rows()) {
            if (top > 0 && pks.size() >= top) {
                break;
            }
            pks.add(row[0]);
        }
        return new ArrayList<>(pks);
    }

    // ---------------------------------------------------------------- loading full objects

    /** Objects matching the filters; when the filters name entry fields, only the matching rows of those entries are loaded. */
    public static DynamicObject[] load(String entity, QFilter[] filters, String orderBy) {
        MainEntityType type = type(entity);
        String pkName = type.getPrimaryKey().getName();
        Query q = new Query(type, pkName, filters, orderBy, -1);
        LinkedHashSet<Object> keys = new LinkedHashSet<>();
        for (Object[] row : q.rows()) {
            keys.add(row[0]);
        }
        Loader loader = new Loader();
        if (!q.from.entryPaths.isEmpty()) {
            StringBuilder select = new StringBuilder(pkName);
            for (String e : q.from.entryPaths) {
                select.append(',').append(e).append('.').append(itemType(type.getProperty(e)).getPrimaryKey().getName());
                loader.entryFilter.put(e.toLowerCase(), new HashSet<>());
            }
            for (Object[] row : new Query(type, select.toString(), filters, null, -1).rows()) {
                for (int i = 0; i < q.from.entryPaths.size(); i++) {
                    loader.entryFilter.get(q.from.entryPaths.get(i).toLowerCase()).add(row[i + 1]);
                }
            }
        }
        return loader.load(keys.toArray(), type, 0);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return new Loader().load(pks, type, 0);
    }

    private static final class Loader {
        final Map<String, DynamicObject> refCache = new HashMap<>();
        final Map<String, Set<Object>> entryFilter = new HashMap<>();

        DynamicObject[] load(Object[] pks, DynamicObjectType type, int depth) {
            Class<?> pkType = pkClass(type);
            LinkedHashSet<Object> unique = new LinkedHashSet<>();
            for (Object pk : pks) {
                Object k = fromColumn(pkType, toColumnValue(pkType, pk));
                if (k != null && k != QFilter.Resolver.NONE) {
                    unique.add(k);
                }
            }
            List<Object> keys = new ArrayList<>(unique);
            String pkCol = pkColumn(type, false);
            Map<Object, Map<String, Object>> rows = rows(table(type), pkCol, keys, null);
            List<DynamicObject> objs = new ArrayList<>();
            for (Object k : keys) {
                Map<String, Object> row = rows.get(k);
                if (row != null) {
                    DynamicObject o = new DynamicObject(type);
                    o.setPkValue(fromColumn(pkType, row.get(pkCol.toLowerCase())));
                    objs.add(o);
                }
            }
            fill(type, objs, rows, pkCol, "fid", depth);
            return objs.toArray(new DynamicObject[0]);
        }

        /** Fills the fields, multilingual texts, base data and entries of objects already keyed. */
        void fill(DynamicObjectType type, List<DynamicObject> objs, Map<Object, Map<String, Object>> rows, String pkCol,
                  String ownerCol, int depth) {
            if (objs.isEmpty()) {
                return;
            }
            List<Object> keys = new ArrayList<>();
            for (DynamicObject o : objs) {
                keys.add(o.getPkValue());
            }
            Map<Object, List<Map<String, Object>>> langRows = null;
            for (IDataEntityProperty p : type.getProperties()) {
                Kind k = kind(type, p);
                String name = p.getName();
                if (k == Kind.SIMPLE) {
                    for (DynamicObject o : objs) {
                        o.set(name, fromColumn(p.getPropertyType(), rows.get(o.getPkValue()).get(p.getAlias().toLowerCase())));
                    }
                } else if (k == Kind.MULTILANG) {
                    if (langRows == null) {
                        langRows = group(rowsBy(table(type) + "_L", ownerCol, keys, null), ownerCol);
                    }
                    for (DynamicObject o : objs) {
                        LocaleString text = new LocaleString();
                        List<Map<String, Object>> lrs = langRows.get(o.getPkValue());
                        if (lrs != null) {
                            for (Map<String, Object> lr : lrs) {
                                Object v = lr.get(p.getAlias().toLowerCase());
                                if (v != null) {
                                    text.put(String.valueOf(lr.get("flocaleid")), v.toString());
                                }
                            }
                        }
                        Object main = rows.get(o.getPkValue()).get(p.getAlias().toLowerCase());
                        if (main != null && !text.containsKey(lang())) {
                            text.put(lang(), main.toString());
                        }
                        o.set(name, text);
                    }
                } else if (k == Kind.BASEDATA) {
                    List<Object> ids = new ArrayList<>();
                    for (DynamicObject o : objs) {
                        ids.add(rows.get(o.getPkValue()).get(p.getAlias().toLowerCase()));
                    }
                    setRefs((BasedataProp) p, objs, ids, depth);
                } else if (k == Kind.ENTRY) {
                    loadEntries(p, objs, keys, depth);
                }
            }
        }

        void setRefs(BasedataProp p, List<DynamicObject> objs, List<Object> ids, int depth) {
            MainEntityType ref = type(p.getBaseEntityId());
            Map<Object, DynamicObject> refs = new HashMap<>();
            if (depth < REF_DEPTH) {
                List<Object> missing = new ArrayList<>();
                for (Object id : ids) {
                    DynamicObject cached = id == null ? null : refCache.get(ref.getName() + "#" + id);
                    if (cached != null) {
                        refs.put(id, cached);
                    } else if (id != null && !isZero(id)) {
                        missing.add(id);
                    }
                }
                for (DynamicObject r : load(missing.toArray(), ref, depth + 1)) {
                    refCache.put(ref.getName() + "#" + r.getPkValue(), r);
                    refs.put(r.getPkValue(), r);
                }
            }
            Class<?> refPk = pkClass(ref);
            for (int i = 0; i < objs.size(); i++) {
                Object id = fromColumn(refPk, ids.get(i));
                DynamicObject r = id == null ? null : refs.get(id);
                objs.get(i).set(p.getName(), r != null ? r : id);
            }
        }

        void loadEntries(IDataEntityProperty p, List<DynamicObject> objs, List<Object> keys, int depth) {
            DynamicObjectType et = itemType(p);
            String etable = table(et);
            String epk = pkColumn(et, true);
            Map<Object, List<Map<String, Object>>> byOwner = group(rowsBy(etable, "fid", keys, "fseq, " + epk), "fid");
            Map<Object, Map<String, Object>> entryRows = new LinkedHashMap<>();
            List<DynamicObject> entries = new ArrayList<>();
            Class<?> epkType = pkClass(et);
            IDataEntityProperty seq = et.getProperty("seq");
            Set<Object> allowed = depth == 0 ? entryFilter.get(p.getName().toLowerCase()) : null;
            for (DynamicObject o : objs) {
                DynamicObjectCollection coll = (DynamicObjectCollection) o.get(p.getName());
                coll.clear();
                List<Map<String, Object>> ers = byOwner.get(o.getPkValue());
                for (int i = 0; ers != null && i < ers.size(); i++) {
                    Map<String, Object> er = ers.get(i);
                    DynamicObject e = new DynamicObject(et);
                    Object id = fromColumn(epkType, er.get(epk.toLowerCase()));
                    if (allowed != null && !allowed.contains(id)) {
                        continue;
                    }
                    e.setPkValue(id);
                    if (seq != null) {
                        e.set("seq", fromColumn(seq.getPropertyType(), er.get("fseq")));
                    }
                    coll.add(e);
                    entries.add(e);
                    entryRows.put(id, er);
                }
            }
            fill(et, entries, entryRows, epk, "fentryid", depth);
        }
    }

    private static boolean isZero(Object id) {
        return id instanceof Number && ((Number) id).longValue() == 0L || "".equals(id);
    }

    /** Rows of a table whose key column is in keys, by key (lower-case column names). */
    static Map<Object, Map<String, Object>> rows(String table, String keyCol, List<Object> keys, String order) {
        Map<Object, Map<String, Object>> result = new LinkedHashMap<>();
        for (Map<String, Object> row : rowsBy(table, keyCol, keys, order)) {
            result.put(row.get(keyCol.toLowerCase()), row);
        }
        return result;
    }

    static List<Map<String, Object>> rowsBy(String table, String keyCol, List<Object> keys, String order) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (int from = 0; from < keys.size(); from += CHUNK) {
            List<Object> part = keys.subList(from, Math.min(keys.size(), from + CHUNK));
            String sql = "SELECT * FROM " + table + " WHERE " + keyCol + " IN (" + marks(part.size()) + ")"
                    + (order == null ? "" : " ORDER BY " + order);
            result.addAll(DB.query(ROUTE, sql, part.toArray(), OrmEngine::maps));
        }
        return result;
    }

    private static String marks(int count) {
        return String.join(",", Collections.nCopies(count, "?"));
    }

    static List<Map<String, Object>> maps(ResultSet rs) throws java.sql.SQLException {
        ResultSetMetaData meta = rs.getMetaData();
        List<Map<String, Object>> rows = new ArrayList<>();
        while (rs.next()) {
            Map<String, Object> row = new HashMap<>();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                row.put(meta.getColumnLabel(i).toLowerCase(), rs.getObject(i));
            }
            rows.add(row);
        }
        return rows;
    }

    static Map<Object, List<Map<String, Object>>> group(List<Map<String, Object>> rows, String col) {
        Map<Object, List<Map<String, Object>>> result = new HashMap<>();
        for (Map<String, Object> row : rows) {
            result.computeIfAbsent(row.get(col.toLowerCase()), x -> new ArrayList<>()).add(row);
        }
        return result;
    }

    // ---------------------------------------------------------------- saving

    /** Saves in one transaction (joining the current one). */
    public static DynamicObject[] save(DynamicObject[] objs) {
        return inTx(() -> {
            for (DynamicObject o : objs) {
                DynamicObjectType type = o.getDynamicObjectType();
                saveRow(type, o, table(type), pkColumn(type, false), null, null, 0);
            }
            return objs;
        });
    }

    /** Runs work in the current transaction (or a new one), marking it for rollback when the work fails. */
    private static <T> T inTx(Supplier<T> work) {
        try (TXHandle tx = TX.required()) {
            try {
                return work.get();
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /** A row without a key (null, 0 or "") gets a new one of its key's type; returns the key. */
    public static Object assignPk(DynamicObjectType type, DynamicObject o) {
        Object pk = o.getPkValue();
        if (pk == null || isZero(pk)) {
            pk = pkClass(type) == String.class ? DB.genStringId(table(type)) : (Object) DB.genLongId(table(type));
            o.setPkValue(pk);
        }
        return pk;
    }

    private static void saveRow(DynamicObjectType type, DynamicObject o, String table, String pkCol, String parentCol,
                                Object parentId, int seq) {
        Object pk = assignPk(type, o);
        String ownerCol = parentCol == null ? "fid" : "fentryid";
        Map<String, Object> values = new LinkedHashMap<>();
        values.put(pkCol.toLowerCase(), pk);
        List<IDataEntityProperty> multilang = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            Kind k = kind(type, p);
            String col = p.getAlias() == null ? null : p.getAlias().toLowerCase();
            if (k == Kind.SIMPLE) {
                Object v = o.get(p.getName());
                boolean blank = v instanceof String && ((String) v).isEmpty() && p.getPropertyType() != String.class;
                values.put(col, blank ? null : toColumnValue(p.getPropertyType(), v));
            } else if (k == Kind.BASEDATA) {
                Object ref = refId(o, p.getName());
                // a group field without a group holds 0, the default group
                values.put(col, ref == null && p instanceof GroupProp ? (Object) 0L : ref);
            } else if (k == Kind.MULTILANG) {
                multilang.add(p);
                Object v = o.get(p.getName());
                values.put(col, v instanceof ILocaleString ? defaultText((ILocaleString) v) : v == null ? null : v.toString());
            }
        }
        if (parentCol != null) {
            values.put(parentCol, parentId);
            values.put("fseq", seq);
        }
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (e.getValue() == QFilter.Resolver.NONE) {
                throw new IllegalArgumentException("value not valid for column " + table + "." + e.getKey());
            }
        }
        DB.execute(ROUTE, "MERGE INTO " + table + " (" + String.join(",", values.keySet()) + ") KEY(" + pkCol + ") VALUES("
                + marks(values.size()) + ")", values.values().toArray());
        if (!multilang.isEmpty()) {
            DB.execute(ROUTE, "DELETE FROM " + table + "_L WHERE " + ownerCol + " = ?", new Object[]{pk});
            Map<String, Map<String, Object>> byLang = new LinkedHashMap<>();
            for (IDataEntityProperty p : multilang) {
                Object v = o.get(p.getName());
                if (v instanceof String) {
                    v = new LocaleString(lang(), (String) v);
                }
                if (v instanceof ILocaleString) {
                    for (Map.Entry<String, String> e : ((ILocaleString) v).entrySet()) {
                        byLang.computeIfAbsent(e.getKey(), x -> new LinkedHashMap<>()).put(p.getAlias(), e.getValue());
                    }
                }
            }
            for (Map.Entry<String, Map<String, Object>> e : byLang.entrySet()) {
                List<Object> params = new ArrayList<>(Arrays.asList(DB.genStringId(table + "_L"), pk, e.getKey()));
                params.addAll(e.getValue().values());
                DB.execute(ROUTE, "INSERT INTO " + table + "_L (fpkid," + ownerCol + ",flocaleid," + String.join(",", e.getValue().keySet())
                        + ") VALUES(" + marks(params.size()) + ")", params.toArray());
            }
        }
        for (IDataEntityProperty p : type.getProperties()) {
            Kind k = kind(type, p);
            if (k == Kind.ENTRY) {
                saveEntries(p, o, pk);
            }
        }
    }

    private static Object refId(DynamicObject o, String name) {
        Object v = o.get(name);
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v == null) {
            v = o.get(name + "_id");
        }
        return "".equals(v) ? null : v;
    }

    private static String defaultText(ILocaleString text) {
        String v = text.get(lang());
        if (v == null) {
            v = text.get("zh_CN");
        }
        if (v == null && !text.isEmpty()) {
            v = text.values().iterator().next();
        }
        return v;
    }

    private static void saveEntries(IDataEntityProperty p, DynamicObject o, Object pk) {
        DynamicObjectType et = itemType(p);
        String etable = table(et);
        String epk = pkColumn(et, true);
        List<Object> old = entryIds(et, Arrays.asList(pk));
        int seq = 0;
        IDataEntityProperty seqProp = et.getProperty("seq");
        for (DynamicObject row : (DynamicObjectCollection) o.get(p.getName())) {
            seq++;
            if (seqProp != null) {
                row.set("seq", fromColumn(seqProp.getPropertyType(), seq));
            }
            saveRow(et, row, etable, epk, "fid", pk, seq);
            old.remove(row.getPkValue());
        }
        deleteRows(et, etable, epk, old, "fentryid");
    }

    // ---------------------------------------------------------------- deleting

    public static int delete(String entity, QFilter[] filters) {
        MainEntityType type = type(entity);
        return delete(type, queryPrimaryKeys(entity, filters, null, -1).toArray());
    }

    public static int delete(DynamicObjectType type, Object[] pks) {
        Class<?> pkType = pkClass(type);
        List<Object> keys = new ArrayList<>();
        for (Object pk : pks) {
            Object k = toColumnValue(pkType, pk);
            if (k != null && k != QFilter.Resolver.NONE) {
                keys.add(k);
            }
        }
        return inTx(() -> deleteRows(type, table(type), pkColumn(type, false), keys, "fid"));
    }

    /** Deletes rows and what hangs off them (entries, multilingual texts); returns the count of rows. */
    private static int deleteRows(DynamicObjectType type, String table, String pkCol, List<Object> keys, String ownerCol) {
        if (keys.isEmpty()) {
            return 0;
        }
        boolean multilang = false;
        for (IDataEntityProperty p : type.getProperties()) {
            Kind k = kind(type, p);
            if (k == Kind.ENTRY) {
                DynamicObjectType et = itemType(p);
                deleteRows(et, table(et), pkColumn(et, true), entryIds(et, keys), "fentryid");
            } else if (k == Kind.MULTILANG) {
                multilang = true;
            }
        }
        if (multilang) {
            deleteIn(table + "_L", ownerCol, keys);
        }
        return deleteIn(table, pkCol, keys);
    }

    /** The ids of the rows of entry type et that belong to the given header ids. */
    private static List<Object> entryIds(DynamicObjectType et, List<Object> owners) {
        List<Object> ids = new ArrayList<>();
        for (Map<String, Object> row : rowsBy(table(et), "fid", owners, null)) {
            ids.add(row.get(pkColumn(et, true).toLowerCase()));
        }
        return ids;
    }

    private static int deleteIn(String table, String col, List<Object> keys) {
        int n = 0;
        for (int from = 0; from < keys.size(); from += CHUNK) {
            List<Object> part = keys.subList(from, Math.min(keys.size(), from + CHUNK));
            n += DB.update(ROUTE, "DELETE FROM " + table + " WHERE " + col + " IN (" + marks(part.size()) + ")", part.toArray());
        }
        return n;
    }
}
