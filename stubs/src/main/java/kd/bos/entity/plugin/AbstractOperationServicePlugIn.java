// Stand-in for the host platform: AbstractOperationServicePlugIn.
package kd.bos.entity.plugin;

public class AbstractOperationServicePlugIn {
}
