// Stand-in for the host platform: SqlParameter.
package kd.bos.db;

public class SqlParameter {
}
