// Stand-in for the host platform: DBRoute.
package kd.bos.db;

public class DBRoute {
}
