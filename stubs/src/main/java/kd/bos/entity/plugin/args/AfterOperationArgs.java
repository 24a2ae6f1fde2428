// Stand-in for the host platform: AfterOperationArgs.
package kd.bos.entity.plugin.args;

public class AfterOperationArgs {
}
