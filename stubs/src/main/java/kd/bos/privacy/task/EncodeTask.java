// Stand-in for the host platform: task type 1, encrypts a plain column with its new scheme.
package kd.bos.privacy.task;

import kd.bos.privacy.service.PrivacyEncryptService;

public class EncodeTask extends BaseTask {
    @Override
    String convert(PrivacyEncryptService service, String value, String newEncryptType) {
        return result(service.encryptData(Long.parseLong(newEncryptType), value));
    }
}
