// Stand-in for the host platform: EncodeTask.
package kd.bos.privacy.task;

public class EncodeTask {
}
