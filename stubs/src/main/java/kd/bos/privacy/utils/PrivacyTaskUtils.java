// Stand-in for the host platform: PrivacyTaskUtils.
package kd.bos.privacy.utils;

public class PrivacyTaskUtils {
}
