// Stand-in for the host platform: DLock.
package kd.bos.dlock;

public class DLock {
}
