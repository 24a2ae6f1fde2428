// Stand-in for the host platform: LicenseCheckResult.
package kd.bos.license.api;

public class LicenseCheckResult {
}
