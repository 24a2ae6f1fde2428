// Stand-in for the host platform: the encryption service; JDK AES with a key derived from the encryption scheme (perm_encryptionscheme id, number, length).
package kd.bos.privacy.service;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PrivacyEncryptService {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final Map<Long, SecretKeySpec> KEYS = new ConcurrentHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    public JSONObject encryptData(Long schemeId, String data) {
        try {
            byte[] iv = new byte[16];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key(schemeId), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
            byte[] out = Arrays.copyOf(iv, iv.length + encrypted.length);
            System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
            return success(Base64.getEncoder().encodeToString(out));
        } catch (Exception e) {
            return failure(e);
        }
    }

    public JSONObject decryptData(Long schemeId, String data) {
        try {
            byte[] in = Base64.getDecoder().decode(data);
            if (in.length <= 16) {
                throw new IllegalArgumentException("not a cipher text of this service: " + data);
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key(schemeId), new IvParameterSpec(in, 0, 16));
            return success(new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return failure(e);
        }
    }

    public void clearCache() {
        KEYS.clear();
    }

    private SecretKeySpec key(Long schemeId) throws Exception {
        SecretKeySpec key = KEYS.get(schemeId);
        if (key != null) {
            return key;
        }
        DynamicObject scheme = QueryServiceHelper.queryOne("perm_encryptionscheme", "id,number,enable,length",
                new QFilter[] {new QFilter("id", "=", schemeId)});
        if (scheme == null) {
            throw new IllegalArgumentException("加密方案不存在：" + schemeId);
        }
        if (!scheme.getBoolean("enable")) {
            throw new IllegalArgumentException("加密方案未启用：" + scheme.getString("number"));
        }
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest((schemeId + ":" + scheme.getString("number")).getBytes(StandardCharsets.UTF_8));
        int length = scheme.getInt("length");
        key = new SecretKeySpec(Arrays.copyOf(digest, length == 192 || length == 256 ? length / 8 : 16), "AES");
        KEYS.put(schemeId, key);
        return key;
    }

    private static JSONObject success(String data) {
        JSONObject result = new JSONObject();
        result.put("success", true);
        result.put("data", data);
        return result;
    }

    private static JSONObject failure(Exception e) {
        JSONObject result = new JSONObject();
        result.put("success", false);
        result.put("description", e.getMessage() == null ? e.toString() : e.getMessage());
        return result;
    }
}
