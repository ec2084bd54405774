/*
 * Decrypts a password sent by Python as a Base64 blob: a 12-byte GCM nonce, then AES-GCM
 * ciphertext ending in its 16-byte tag. The 32-byte key comes from a Base64 setting. The single
 * INSTANCE holds no state and rereads the key on every call, so a changed setting applies to the
 * next decryption.
 */
package com.lanveto.ai.pel.util;

import com.lanveto.ai.pel.python.exception.PyRunnerPasswordDecryptionException;
import com.solrevex.settings.Settings;
import com.solrevex.tools.LogService;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.logging.Level;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Dedicated class to allow SolreVex to read encrypted password from Python
 */
public enum AesGcmUtil {

    INSTANCE;

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * A 32-byte key selects AES-256, and the tag length goes to GCM in bits: 16 * 8 = 128.
     */
    private static final int IV_LEN = 12, TAG_LEN = 16, KEY_LEN = 32;

    private byte[] loadKey() {
        String pskB64 = Settings.getSetting("altair-library", "pysdk.pel.pyExtRunnerSecretKey");
        byte[] key = Base64.getDecoder().decode(pskB64);
        if (key.length != KEY_LEN) {
            throw new IllegalStateException("Invalid PSK length");
        }
        return key;
    }

    public String decryptPasswordFromPython(String blobB64) throws PyRunnerPasswordDecryptionException {
        try {
            byte[] key = loadKey();
            byte[] blob = Base64.getDecoder().decode(blobB64);
            // The smallest accepted blob is 12 + 16 = 28 bytes, which is only a nonce and a tag
            // around an empty plaintext.
            if (blob.length < IV_LEN + TAG_LEN) {
                throw new IllegalArgumentException("Ciphertext too short");
            }
            byte[] iv = Arrays.copyOfRange(blob, 0, IV_LEN);
            byte[] ctPlusTag = Arrays.copyOfRange(blob, IV_LEN, blob.length);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            GCMParameterSpec spec = new GCMParameterSpec(TAG_LEN * 8, iv);
            SecretKeySpec skey = new SecretKeySpec(key, "AES");
            cipher.init(Cipher.DECRYPT_MODE, skey, spec);
            // doFinal verifies the tag, so a wrong key or an altered blob fails here. Like every
            // exception above, that failure is rethrown as PyRunnerPasswordDecryptionException.
            byte[] plaintext = cipher.doFinal(ctPlusTag);
            LogService.getRoot().log(Level.FINEST, "Decryption successful, plaintext length: %d".formatted(plaintext.length));
            return new String(plaintext, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new PyRunnerPasswordDecryptionException("Failed to decrypt password: " + e.getMessage(), e);
        }
    }
}
