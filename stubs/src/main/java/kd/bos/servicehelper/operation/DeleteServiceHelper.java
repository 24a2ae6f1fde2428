// Stand-in for the host platform: DeleteServiceHelper.
package kd.bos.servicehelper.operation;

public class DeleteServiceHelper {
}
