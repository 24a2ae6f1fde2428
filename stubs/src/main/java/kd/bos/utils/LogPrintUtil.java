// Stand-in for the host platform: LogPrintUtil.
package kd.bos.utils;

public class LogPrintUtil {
}
