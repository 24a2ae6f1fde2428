// Stand-in for the host platform: runs real SQL over JDBC on the embedded H2 database.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;
import kd.bos.db.tx.TX;

public class DB {
    private static final String DEFAULT_URL = "jdbc:h2:mem:privacy;DB_CLOSE_DELAY=-1";
    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() << 10);
    private static volatile boolean tablesReady;

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return run(sql, connection -> {
            try (PreparedStatement ps = prepare(connection, sql, params); ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        });
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> {
            ResultSetMetaData meta = rs.getMetaData();
            List<String> fields = new ArrayList<>();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                fields.add(meta.getColumnLabel(i));
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[fields.size()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
            return new DataSet(fields, rows);
        });
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return run(sql, connection -> {
            try (PreparedStatement ps = prepare(connection, sql, params)) {
                return ps.execute();
            }
        });
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return run(sql, connection -> {
            try (PreparedStatement ps = prepare(connection, sql, params)) {
                return ps.executeUpdate();
            }
        });
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        return run(sql, connection -> {
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                for (Object[] params : paramsList) {
                    bind(ps, params);
                    ps.addBatch();
                }
                return ps.executeBatch();
            }
        });
    }

    public static long genLongId(String key) {
        return IDS.incrementAndGet();
    }

    public static long genGlobalLongId() {
        return IDS.incrementAndGet();
    }

    public static String genStringId(String key) {
        return Long.toString(IDS.incrementAndGet(), 36);
    }

    /** A new JDBC connection to the one database; the tables of every metadata definition exist on it. */
    public static Connection newConnection() throws SQLException {
        Connection connection = DriverManager.getConnection(System.getProperty("privacy.db.url", DEFAULT_URL), "sa", "");
        if (!tablesReady) {
            synchronized (DB.class) {
                if (!tablesReady) {
                    MetadataTables.create(connection);
                    tablesReady = true;
                }
            }
        }
        return connection;
    }

    private interface Work<T> {
        T run(Connection connection) throws Exception;
    }

    private static <T> T run(String sql, Work<T> work) {
        Connection current = TX.currentConnection();
        try {
            if (current != null) {
                return work.run(current);
            }
            try (Connection connection = newConnection()) {
                return work.run(connection);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("SQL failed: " + sql + ": " + e.getMessage(), e);
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = connection.prepareStatement(sql);
        bind(ps, params);
        return ps;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object value = params[i];
            if (value instanceof kd.bos.dataentity.SqlParameter) {
                value = ((kd.bos.dataentity.SqlParameter) value).getValue();
            }
            if (value instanceof Character) {
                value = value.toString();
            } else if (value instanceof Boolean) {
                value = (Boolean) value ? "1" : "0";
            } else if (value instanceof java.util.Date && !(value instanceof java.sql.Timestamp)) {
                value = new java.sql.Timestamp(((java.util.Date) value).getTime());
            }
            ps.setObject(i + 1, value);
        }
    }
}
