// Stand-in for the host platform: CosmicCorossTransferHelper.
package kd.bos.servicehelper.coross;

public class CosmicCorossTransferHelper {
}
