// Stand-in for the host platform: SqlParameter.
package kd.bos.dataentity;

public class SqlParameter {
}
