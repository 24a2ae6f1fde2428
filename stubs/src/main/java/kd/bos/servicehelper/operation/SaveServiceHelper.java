// Stand-in for the host platform: SaveServiceHelper.
package kd.bos.servicehelper.operation;

public class SaveServiceHelper {
}
