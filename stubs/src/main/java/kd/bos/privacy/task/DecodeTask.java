// Stand-in for the host platform: DecodeTask.
package kd.bos.privacy.task;

public class DecodeTask {
}
