// Stand-in for the host platform: PrivacyDataTools.
package kd.bos.privacy.utils;

public class PrivacyDataTools {
}
