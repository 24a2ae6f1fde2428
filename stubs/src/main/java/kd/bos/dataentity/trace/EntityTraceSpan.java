// Stand-in for the host platform: a tracing span; this host records no traces, so it is never realtime.
package kd.bos.dataentity.trace;

public class EntityTraceSpan implements AutoCloseable {
    public boolean isRealtime() {
        return false;
    }

    public void addLocaleTag(String key, Object value) {
    }

    @Override
    public void close() {
    }
}
