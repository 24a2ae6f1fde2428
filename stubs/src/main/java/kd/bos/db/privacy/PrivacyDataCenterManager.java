// Stand-in for the host platform: PrivacyDataCenterManager.
package kd.bos.db.privacy;

public class PrivacyDataCenterManager {
}
