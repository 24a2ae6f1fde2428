// Stand-in for the host platform: BeginOperationTransactionArgs.
package kd.bos.entity.plugin.args;

public class BeginOperationTransactionArgs {
}
