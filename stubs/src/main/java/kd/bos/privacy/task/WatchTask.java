// Stand-in for the host platform: WatchTask.
package kd.bos.privacy.task;

public class WatchTask {
}
