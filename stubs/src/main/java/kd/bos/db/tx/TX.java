// Stand-in for the host platform: one JDBC transaction per thread; required joins, requiresNew suspends.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.DB;

public class TX {
    private static final ThreadLocal<Deque<TXHandle>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    public static TXHandle required() {
        TXHandle current = STACK.get().peek();
        TXHandle handle = current == null ? open() : new TXHandle(current.connection, current);
        STACK.get().push(handle);
        return handle;
    }

    public static TXHandle requiresNew() {
        TXHandle handle = open();
        STACK.get().push(handle);
        return handle;
    }

    /** The connection of the thread's current transaction, or null outside one. */
    public static Connection currentConnection() {
        TXHandle current = STACK.get().peek();
        return current == null ? null : current.connection;
    }

    static void pop(TXHandle handle) {
        STACK.get().remove(handle);
    }

    private static TXHandle open() {
        try {
            Connection connection = DB.newConnection();
            connection.setAutoCommit(false);
            return new TXHandle(connection, null);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
