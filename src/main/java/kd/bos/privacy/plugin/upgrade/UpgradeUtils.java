/*
 * Helpers shared by the privacy upgrade page and job.
 */
package kd.bos.privacy.plugin.upgrade;

class UpgradeUtils {
    private UpgradeUtils() {
    }

    static void addOpLog(String formId, String opKey, String description, String detail) {
        throw new UnsupportedOperationException("not yet: the upgrade issue");
    }
}
