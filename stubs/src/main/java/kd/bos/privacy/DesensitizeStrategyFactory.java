// Stand-in for the host platform: the desensitization strategy factory; the stand-in keeps no strategies in memory,
// so a reload is only recorded (count and time) for whoever needs to see that saved rules were taken up.
package kd.bos.privacy;

import java.util.concurrent.atomic.AtomicInteger;

public class DesensitizeStrategyFactory {
    private static final AtomicInteger RELOADS = new AtomicInteger();
    private static volatile long lastReloadTime;

    public static void reload() {
        RELOADS.incrementAndGet();
        lastReloadTime = System.currentTimeMillis();
    }

    public static int getReloadCount() {
        return RELOADS.get();
    }

    public static long getLastReloadTime() {
        return lastReloadTime;
    }
}
