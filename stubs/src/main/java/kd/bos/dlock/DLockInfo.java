// Stand-in for the host platform: DLockInfo.
package kd.bos.dlock;

public class DLockInfo {
}
