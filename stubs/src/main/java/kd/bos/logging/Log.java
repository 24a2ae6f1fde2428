// Stand-in for the host platform: Log.
package kd.bos.logging;

public interface Log {
}
