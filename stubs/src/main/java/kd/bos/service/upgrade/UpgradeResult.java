// Stand-in for the host platform: UpgradeResult.
package kd.bos.service.upgrade;

public class UpgradeResult {
}
