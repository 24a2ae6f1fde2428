// Stand-in for the host platform: creates the tables of every metadata/<number>.json definition in H2 and loads their preset rows.
package kd.bos.db;

import java.io.File;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeSet;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;

class MetadataTables {
    private static final java.util.Set<String> TEXT_KEYED = new java.util.HashSet<>();

    static void create(Connection connection) throws SQLException {
        List<JSONObject> definitions = new ArrayList<>();
        for (String name : definitionNames()) {
            definitions.add(EntityMetadataCache.getDefinition(name.substring(0, name.length() - ".json".length())));
        }
        for (JSONObject definition : definitions) {
            if ("text".equals(definition.getString("pkType"))) {
                TEXT_KEYED.add(definition.getString("number"));
            }
        }
        try (Statement st = connection.createStatement()) {
            for (JSONObject definition : definitions) {
                createTables(st, definition);
            }
        }
        for (JSONObject definition : definitions) {
            insertRows(connection, definition);
            registerDesign(connection, definition);
        }
    }

    // One row per entity or form definition in the platform's design tables (its metadata id is its number);
    // "bizappid" of the definition names the application it belongs to.
    private static void registerDesign(Connection connection, JSONObject definition) throws SQLException {
        String kind = definition.getString("kind") == null ? "form" : definition.getString("kind");
        String model = "bill".equals(kind) ? "BillFormModel" : "base".equals(kind) ? "BaseFormModel"
                : "form".equals(kind) ? "DynamicFormModel" : null;
        if (model == null) {
            return;
        }
        String number = definition.getString("number");
        String name = definition.getString("name");
        String app = definition.getString("bizappid");
        merge(connection, "t_meta_entitydesign (fid,fnumber,fname,fbizappid,fmodeltype)", "fid", number, number, name, app, model);
        merge(connection, "t_meta_formdesign (fid,fnumber,fname,fbasedatafieldid,fbizappid,fmodeltype,ftype)", "fid",
                number, number, name, number, app, model, "0");
        merge(connection, "t_meta_entityinfo (fid,fnumber,fname)", "fid", number, number, name);
    }

    private static void merge(Connection connection, String tableAndColumns, String key, Object... values) throws SQLException {
        StringBuilder marks = new StringBuilder();
        for (int c = 0; c < values.length; c++) {
            marks.append(c == 0 ? "?" : ",?");
        }
        try (PreparedStatement ps = connection.prepareStatement("MERGE INTO " + tableAndColumns + " KEY(" + key + ") VALUES(" + marks + ")")) {
            for (int c = 0; c < values.length; c++) {
                ps.setObject(c + 1, values[c]);
            }
            ps.execute();
        }
    }

    private static void createTables(Statement st, JSONObject definition) throws SQLException {
        String table = definition.getString("table");
        if (table == null) {
            return;
        }
        boolean plain = "table".equals(definition.getString("kind"));
        String pk = definition.getString("pk") == null ? "fid" : definition.getString("pk");
        String pkType = "text".equals(definition.getString("pkType")) ? "VARCHAR" : "BIGINT";
        if (plain && definition.getString("pk") == null) {
            st.execute("CREATE TABLE IF NOT EXISTS " + table + " (" + columnsOf(definition).get(0) + ")");
        } else {
            st.execute("CREATE TABLE IF NOT EXISTS " + table + " (" + pk + " " + pkType + " PRIMARY KEY)");
        }
        fieldTables(st, table, "fid " + pkType, definition.getJSONArray("fields"));
        JSONArray entries = definition.getJSONArray("entries");
        for (int i = 0; entries != null && i < entries.size(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            String entryTable = entry.getString("table");
            st.execute("CREATE TABLE IF NOT EXISTS " + entryTable + " (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT)");
            fieldTables(st, entryTable, "fentryid BIGINT", entry.getJSONArray("fields"));
        }
    }

    private static List<String> columnsOf(JSONObject definition) {
        List<String> columns = new ArrayList<>();
        JSONArray fields = definition.getJSONArray("fields");
        for (int i = 0; i < fields.size(); i++) {
            JSONObject field = fields.getJSONObject(i);
            columns.add(field.getString("column") + " " + sqlType(field.getString("type")));
        }
        return columns;
    }

    // ownerColumn: the owner's key column with its SQL type, e.g. "fid VARCHAR".
    private static void fieldTables(Statement st, String table, String ownerColumn, JSONArray fields) throws SQLException {
        List<String> multilang = new ArrayList<>();
        for (int i = 0; fields != null && i < fields.size(); i++) {
            JSONObject field = fields.getJSONObject(i);
            String type = field.getString("type");
            String column = field.getString("column");
            if (column == null) {
                continue;
            }
            String sqlType = "basedata".equals(type) && TEXT_KEYED.contains(field.getString("ref")) ? "VARCHAR" : sqlType(type);
            st.execute("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + column + " " + sqlType);
            if ("multilang".equals(type)) {
                multilang.add(column);
            }
        }
        if (!multilang.isEmpty()) {
            String lTable = table + "_L";
            st.execute("CREATE TABLE IF NOT EXISTS " + lTable + " (fpkid VARCHAR PRIMARY KEY, " + ownerColumn + ", flocaleid VARCHAR)");
            for (String column : multilang) {
                st.execute("ALTER TABLE " + lTable + " ADD COLUMN IF NOT EXISTS " + column + " VARCHAR");
            }
        }
    }

    static String sqlType(String type) {
        if (type == null) {
            return "VARCHAR";
        }
        switch (type) {
            case "integer":
                return "INT";
            case "long":
            case "basedata":
                return "BIGINT";
            case "decimal":
                return "DECIMAL(28,10)";
            case "boolean":
                return "CHAR(1)";
            case "date":
                return "TIMESTAMP";
            default:
                return "VARCHAR";
        }
    }

    private static void insertRows(Connection connection, JSONObject definition) throws SQLException {
        JSONArray rows = definition.getJSONArray("rows");
        String pk = definition.getString("pk") == null ? "fid" : definition.getString("pk");
        for (int i = 0; rows != null && i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            merge(connection, definition.getString("table") + " (" + String.join(",", row.keySet()) + ")", pk, row.values().toArray());
        }
    }

    private static TreeSet<String> definitionNames() {
        TreeSet<String> names = new TreeSet<>();
        try {
            Enumeration<URL> roots = MetadataTables.class.getClassLoader().getResources("metadata");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if ("file".equals(root.getProtocol())) {
                    String[] files = new File(root.toURI()).list();
                    for (String file : files == null ? new String[0] : files) {
                        if (file.endsWith(".json")) {
                            names.add(file);
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot list metadata definitions", e);
        }
        return names;
    }
}
