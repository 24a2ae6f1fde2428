// Stand-in for the host platform: BaseTask.
package kd.bos.privacy.task;

public class BaseTask {
}
