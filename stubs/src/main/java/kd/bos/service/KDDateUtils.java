// Stand-in for the host platform: date helpers; the user's time zone comes from setting privacy.timezone.
package kd.bos.service;

import java.util.TimeZone;

public class KDDateUtils {
    public static TimeZone getUserTimeZone() {
        String zone = System.getProperty("privacy.timezone");
        return zone == null ? TimeZone.getDefault() : TimeZone.getTimeZone(zone);
    }
}
