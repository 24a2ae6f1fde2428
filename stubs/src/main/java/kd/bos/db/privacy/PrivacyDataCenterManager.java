// Stand-in for the host platform: the privacy data cache and the tenant's privacy-center switch.
package kd.bos.db.privacy;

import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;

public class PrivacyDataCenterManager {
    private static final AtomicInteger CLEARS = new AtomicInteger();

    /** On when the system property {@code <tenant>_privacycenter.enable} is "true". */
    public static boolean isEnable() {
        return "true".equals(System.getProperty(RequestContext.get().getTenantId() + "_privacycenter.enable"));
    }

    public static void clearCache() {
        CLEARS.incrementAndGet();
    }

    /** How many times the cache was cleared, as the host's cache monitor shows it. */
    public static int getClearCount() {
        return CLEARS.get();
    }
}
