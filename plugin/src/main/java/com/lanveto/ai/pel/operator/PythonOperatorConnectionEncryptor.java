package com.lanveto.ai.pel.operator;

import com.lanveto.ai.pel.distribution.PythonDistribution;
import com.lanveto.ai.pel.operator.wrapper.PythonFunctionConnectionParam;
import com.solrevex.connection.valueprovider.handler.ValueProviderHandlerRegistry;
import com.solrevex.operator.OperatorException;
import com.solrevex.tools.LogService;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PythonOperatorConnectionEncryptor {

    /**
     * With GCM, an IV must never repeat under the same key. That is why every encrypted value
     * draws a fresh random IV.
     */
    private static final String ALGO = "AES/GCM/NoPadding";
    /**
     * Recommended IV length for GCM is 12 bytes
     */
    private static final int IV_LENGTH = 12;
    /**
     * The GCM tag length in bits (max. 128), this is also the default value
     */
    private static final int TAG_LENGTH = 128;
    /**
     * map (Python distribution -> secret)
     */
    private static final Map<PythonDistribution, char[]> secretMap = new HashMap<>();

    /**
     * Retrieves the connection parameters and encrypts those which are marked as encrypted.
     */
    public static List<PythonFunctionConnectionParam> getConnectionParameters(PythonOperator pyOp) throws OperatorException {
        // Only valid for operators whose description has a connection, because the selector is
        // null otherwise.
        Map<String, String> map = ValueProviderHandlerRegistry.getInstance().injectValues(pyOp.getConnectionSelector().getConnection(), pyOp,
                false);

        // Keys flagged as encrypted in the connection configuration. Their injected plain values
        // get encrypted below.
        List<String> encryptedKeys = pyOp.getConnectionSelector()
                .getConnection()
                .getConfiguration()
                .getKeyMap()
                .entrySet()
                .stream()
                .filter(e -> e.getValue().isEncrypted())
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
        try {
            return processConnectionParameters(map, encryptedKeys, getSharedSecret(pyOp));
        } catch (GeneralSecurityException e) {
            throw new OperatorException("Failed to encrypt connection parameters", e);
        }
    }

    /**
     * Gets or creates the shared secret for the Python distribution, which is used to encrypt the connection parameters.
     *
     * @param pyOp
     *            the PEL operator for which to get the secret
     * @return the shared secret
     */
    public static char[] getSharedSecret(PythonOperator pyOp) {
        PythonDistribution pyDist = pyOp.getPythonOperatorDescription().getExtension().getPythonDist();
        return getSharedSecretSync(pyDist);
    }

    private static synchronized char[] getSharedSecretSync(PythonDistribution pyDist) {
        // The stored array itself is returned, not a copy, so changing it changes the key used for
        // every later encryption for that distribution.
        return secretMap.computeIfAbsent(pyDist, dist -> generateSecret());
    }

    private static char[] generateSecret() {
        // 32 bytes give an AES-256 key. URL-safe Base64 with padding turns them into 44
        // characters.
        byte[] keyBytes = new byte[32];
        SecureRandom rnd = new SecureRandom();
        char[] secret;
        int abortCounter = 0;
        do {
            rnd.nextBytes(keyBytes);
            secret = Base64.getUrlEncoder().encodeToString(keyBytes).toCharArray();
        } while (secret[0] == '-' && abortCounter++ < 20);
        if (secret[0] == '-') {
            // this case should never happen. It indicates that the code was modified without putting enough thought into it.
            String failedSec = new String(secret);
            LogService.getRoot().log(Level.SEVERE,
                    () -> String.format("BUG: Server communication secret still starts with leading dash (%s)!", failedSec));
            // switch to a known value
            secret = "NO_SEC".toCharArray();
        }
        return secret;
    }

    /**
     * Encrypts the values of the given keys with GCM, all other values are passed on unencrypted. Entries without value are skipped.
     *
     * @param plainMap
     *            the plain connection parameters
     * @param keysToEncrypt
     *            the keys whose values are encrypted
     * @param secret
     *            the base64 encoded key
     * @return the processed parameters
     * @throws GeneralSecurityException
     *             if the encryption fails
     */
    private static List<PythonFunctionConnectionParam> processConnectionParameters(Map<String, String> plainMap, List<String> keysToEncrypt,
                                                                                   char[] secret) throws GeneralSecurityException {
        // The secret is decoded with the same URL-safe alphabet it was encoded with. A mismatch
        // would fail or give a different key.
        SecretKeySpec keySpec = new SecretKeySpec(Base64.getUrlDecoder().decode(new String(secret)), "AES");
        SecureRandom rnd = new SecureRandom();
        Cipher cipher = Cipher.getInstance(ALGO);
        List<PythonFunctionConnectionParam> processedParams = new ArrayList<>();
        // encrypt data
        for (final Map.Entry<String, String> e : plainMap.entrySet()) {
            // Null values are dropped entirely, not passed on as empty.
            if (e.getValue() == null) {
                // skip parameters without value
            } else if (!keysToEncrypt.contains(e.getKey())) {
                // no encryption
                processedParams.add(new PythonFunctionConnectionParam(e.getKey(), e.getValue(), false));
            } else {
                // encrypt
                byte[] iv = new byte[IV_LENGTH];
                rnd.nextBytes(iv);
                GCMParameterSpec paramSpec = new GCMParameterSpec(TAG_LENGTH, iv);
                // Re-initialized for each value because a GCM cipher cannot encrypt again under
                // the same key and IV.
                cipher.init(Cipher.ENCRYPT_MODE, keySpec, paramSpec);
                byte[] cipherText = cipher.doFinal(e.getValue().getBytes(StandardCharsets.UTF_8));
                // The layout is IV followed by ciphertext with the 16-byte tag. For a 5-byte value
                // that is 12 + 5 + 16 = 33 bytes, or 44 Base64 characters.
                byte[] out = ByteBuffer.allocate(iv.length + cipherText.length).put(iv).put(cipherText).array();
                // now base64 encode
                String b64 = Base64.getEncoder().encodeToString(out);
                processedParams.add(new PythonFunctionConnectionParam(e.getKey(), b64, true));
            }
        }
        return processedParams;
    }

}
