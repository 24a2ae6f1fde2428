// Stand-in for the host platform: AppLogInfo.
package kd.bos.log.api;

public class AppLogInfo {
}
