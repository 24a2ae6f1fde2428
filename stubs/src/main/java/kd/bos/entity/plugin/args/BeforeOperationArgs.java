// Stand-in for the host platform: BeforeOperationArgs.
package kd.bos.entity.plugin.args;

public class BeforeOperationArgs {
}
