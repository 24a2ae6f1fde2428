/*
 * Handles one template tag of privacy_data_tags_temp in an upgrade run, encrypting its fields with
 * the given algorithm.
 */
package kd.bos.privacy.plugin.upgrade;

public class SingleHandler {
    private final Long tagId;
    private final String algorithm;

    public SingleHandler(Long tagId, String algorithm) {
        this.tagId = tagId;
        this.algorithm = algorithm;
    }
}
