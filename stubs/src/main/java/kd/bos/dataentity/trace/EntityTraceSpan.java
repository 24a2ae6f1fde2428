// Stand-in for the host platform: EntityTraceSpan.
package kd.bos.dataentity.trace;

public class EntityTraceSpan {
}
