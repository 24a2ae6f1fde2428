// Stand-in for the host platform: EntityTracer.
package kd.bos.dataentity.trace;

public class EntityTracer {
}
