// Stand-in for the host platform: task type 3, re-encrypts a column from its old scheme to its new one.
package kd.bos.privacy.task;

import kd.bos.privacy.service.PrivacyEncryptService;

public class ExchangeTask extends BaseTask {
    @Override
    String convert(PrivacyEncryptService service, String value, String newEncryptType) {
        String plain = result(service.decryptData(Long.parseLong(getOldEncryptType()), value));
        return result(service.encryptData(Long.parseLong(newEncryptType), plain));
    }
}
