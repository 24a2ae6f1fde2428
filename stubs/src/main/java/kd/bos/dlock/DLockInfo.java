// Stand-in for the host platform: who holds a distributed lock.
package kd.bos.dlock;

public class DLockInfo {
    private final String key;
    private final String desc;
    private final String instanceId;

    DLockInfo(String key, String desc, String instanceId) {
        this.key = key;
        this.desc = desc;
        this.instanceId = instanceId;
    }

    public String getKey() {
        return key;
    }

    public String getDesc() {
        return desc;
    }

    public String getInstanceId() {
        return instanceId;
    }
}
