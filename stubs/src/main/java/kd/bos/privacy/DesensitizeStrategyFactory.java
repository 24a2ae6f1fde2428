// Stand-in for the host platform: the desensitization strategy factory; the stand-in keeps no strategies in memory,
// so a reload is only counted for whoever needs to see that saved rules were taken up.
package kd.bos.privacy;

import java.util.concurrent.atomic.AtomicInteger;

public class DesensitizeStrategyFactory {
    private static final AtomicInteger RELOADS = new AtomicInteger();

    public static void reload() {
        RELOADS.incrementAndGet();
    }

    public static int getReloadCount() {
        return RELOADS.get();
    }
}
