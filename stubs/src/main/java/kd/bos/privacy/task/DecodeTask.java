// Stand-in for the host platform: task type 2, decrypts a column with its old scheme.
package kd.bos.privacy.task;

import kd.bos.privacy.service.PrivacyEncryptService;

public class DecodeTask extends BaseTask {
    @Override
    String convert(PrivacyEncryptService service, String value, String newEncryptType) {
        return result(service.decryptData(Long.parseLong(getOldEncryptType()), value));
    }
}
