// Stand-in for the host platform: StringUtils.
package kd.bos.util;

public class StringUtils {
}
