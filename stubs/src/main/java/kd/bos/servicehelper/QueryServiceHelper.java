// Stand-in for the host platform: QueryServiceHelper.
package kd.bos.servicehelper;

public class QueryServiceHelper {
}
