// Stand-in for the host platform: a held distributed lock (the description its holder gave).
package kd.bos.dlock;

public class DLockInfo {
    private final String desc;

    DLockInfo(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }
}
