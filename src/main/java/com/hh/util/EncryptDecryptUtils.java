package com.hh.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reads configuration files kept encrypted on disk.
 */
public class EncryptDecryptUtils {

    /**
     * The file is Base64 text, line breaks allowed, of AES/ECB/PKCS5Padding ciphertext under the
     * 16-character App.conf key EncryptKey. Returns the plain text read as UTF-8.
     */
    public String decryptFile(String filePath) throws IOException {
        String content = new FileUtils().readFileToString(filePath, "UTF-8");
        // AES needs a 16, 24 or 32 byte key, so the config value must encode to one of those
        // lengths. Any other length fails in init.
        byte[] key = ResourceBundleUtils.getConfig("EncryptKey").getBytes(StandardCharsets.UTF_8);
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            // The MIME decoder skips line breaks in the file.
            byte[] plain = cipher.doFinal(Base64.getMimeDecoder().decode(content));
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException ex) {
            // Key, padding and cipher failures are rethrown with the file path.
            throw new IOException("Cannot decrypt " + filePath, ex);
        }
    }
}
