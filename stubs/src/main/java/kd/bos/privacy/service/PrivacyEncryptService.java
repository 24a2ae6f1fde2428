// Stand-in for the host platform: PrivacyEncryptService.
package kd.bos.privacy.service;

public class PrivacyEncryptService {
}
