// Stand-in for the host platform: one positional SQL parameter (only its value is bound).
package kd.bos.dataentity;

public class SqlParameter {
    private final Object value;

    public SqlParameter(String name, int dbType, Object value) {
        this.value = value;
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
