// Stand-in for the host platform: the result of a licence check.
package kd.bos.license.api;

public class LicenseCheckResult {
    private Boolean hasLicense;

    public Boolean getHasLicense() {
        return hasLicense;
    }
}
