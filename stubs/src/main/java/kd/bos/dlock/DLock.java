// Stand-in for the host platform: the distributed lock, here an in-JVM lock per key; this JVM is the only live instance.
package kd.bos.dlock;

import java.lang.management.ManagementFactory;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class DLock {
    private static final String INSTANCE_ID = System.getProperty("privacy.instance",
            ManagementFactory.getRuntimeMXBean().getName());
    private static final ConcurrentMap<String, DLock> HOLDERS = new ConcurrentHashMap<>();

    private final String key;
    private final String desc;

    private DLock(String key, String desc) {
        this.key = key;
        this.desc = desc;
    }

    public static DLock create(String key, String desc) {
        return new DLock(key, desc);
    }

    public boolean tryLock() {
        DLock holder = HOLDERS.putIfAbsent(key, this);
        return holder == null || holder == this;
    }

    public void unlock() {
        HOLDERS.remove(key, this);
    }

    public static DLockInfo getLockInfo(String key) {
        DLock holder = HOLDERS.get(key);
        return holder == null ? null : new DLockInfo(holder.desc);
    }

    /** The id of this JVM's instance, as recorded by work it runs. */
    public static String getInstanceId() {
        return INSTANCE_ID;
    }

    public static boolean isInstanceAlive(String instanceId) {
        return INSTANCE_ID.equals(instanceId);
    }
}
