// Stand-in for the host platform: AbstractTask.
package kd.bos.schedule.executor;

public class AbstractTask {
}
