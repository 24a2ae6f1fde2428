// Stand-in for the host platform: DB.
package kd.bos.db;

public class DB {
}
