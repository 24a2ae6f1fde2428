// Stand-in for the host platform: resource texts; the given text is the text, its arguments formatted in.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {
    public static String loadKDString(String text, String resId, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        if (text.contains("{0}")) {
            return MessageFormat.format(text, args);
        }
        return String.format(text, args);
    }
}
