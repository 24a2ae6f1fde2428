// Stand-in for the host platform: string helpers (kd.bos.util flavour).
package kd.bos.util;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return kd.bos.dataentity.utils.StringUtils.isBlank(s);
    }

    public static boolean isNumeric(String s) {
        return kd.bos.dataentity.utils.StringUtils.isNumeric(s);
    }
}
