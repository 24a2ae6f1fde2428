// Stand-in for the host platform: a handle on the thread's JDBC transaction; closing the owner commits or rolls back.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

public class TXHandle implements AutoCloseable {
    final Connection connection;
    private final TXHandle owner;
    private boolean rollback;

    TXHandle(Connection connection, TXHandle owner) {
        this.connection = connection;
        this.owner = owner;
    }

    public void markRollback() {
        (owner == null ? this : owner).rollback = true;
    }

    @Override
    public void close() {
        TX.pop(this);
        if (owner != null) {
            return;
        }
        try {
            if (rollback) {
                connection.rollback();
            } else {
                connection.commit();
            }
            connection.close();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
