// Stand-in for the host platform: ResultSetHandler.
package kd.bos.db;

public interface ResultSetHandler {
}
