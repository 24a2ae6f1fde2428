// Stand-in for the host platform: PrivacyCenterUtils.
package kd.bos.dataentity.privacy;

public class PrivacyCenterUtils {
}
