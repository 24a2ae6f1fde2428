// Stand-in for the host platform: TaskExecute.
package kd.bos.privacy.task;

public class TaskExecute {
}
