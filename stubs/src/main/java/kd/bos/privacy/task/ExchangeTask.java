// Stand-in for the host platform: ExchangeTask.
package kd.bos.privacy.task;

public class ExchangeTask {
}
