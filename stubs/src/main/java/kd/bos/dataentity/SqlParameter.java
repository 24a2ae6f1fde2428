// Stand-in for the host platform: one positional SQL parameter with its java.sql.Types code.
package kd.bos.dataentity;

public class SqlParameter {
    private final String name;
    private final int dbType;
    private final Object value;

    public SqlParameter(String name, int dbType, Object value) {
        this.name = name;
        this.dbType = dbType;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    /** A parameter reads as its value (as in messages that format one). */
    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
