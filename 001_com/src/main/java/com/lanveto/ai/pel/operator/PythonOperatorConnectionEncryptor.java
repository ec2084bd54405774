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

/**
 * Class for encrypting the values for connection entries of a
 * {@link PythonOperator} for a secure socket communication.
 */
public class PythonOperatorConnectionEncryptor {

    private static final String ALGO = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH = 128;

    /**
     * One secret per distribution, kept for the life of the JVM. The map is a plain HashMap, so it
     * is only touched inside the synchronized getSharedSecretSync.
     */
    private static final Map<PythonDistribution, char[]> secretMap = new HashMap<>();

    /**
     * Resolve the value providers required for this operator to do processing. Will replace all keys contained in a connection configuration (if any) with the sensitive data from
     * the secure
     * configuration (if the current user access it) encrypted with AES. The symmetric encryption key is generated and passed in a secure way to the python process to allow
     * connections to be of sensitive nature.
     *
     * @param pyOp
     *         the operator to use for resolution.
     * @return a list of python connection environment variables.
     * @throws OperatorException
     *         thrown when encrypting the connection parameters failed.
     */
    public static List<PythonFunctionConnectionParam> getConnectionParameters(PythonOperator pyOp) throws OperatorException {
        // Requires a connection selector; operators without a declared connection have none.
        Map<String, String> map = ValueProviderHandlerRegistry.getInstance()
                .injectValues(pyOp.getConnectionSelector().getConnection(), pyOp, false);
        // Only keys flagged as encrypted in the connection configuration are encrypted; all others
        // are passed in plain text.
        List<String> encryptedKeys = pyOp.getConnectionSelector().getConnection().getConfiguration().getKeyMap().entrySet().stream()
                .filter(e -> e.getValue().isEncrypted())
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
        try {
            // Uses the same per-distribution secret that getSharedSecret hands to the chain, so
            // both sides hold one key.
            return processConnectionParameters(map, encryptedKeys, getSharedSecret(pyOp));
        } catch (GeneralSecurityException e) {
            throw new OperatorException("Failed to encrypt connection parameters", e);
        }
    }

    /**
     * Gets an existing shared secret for the given py dist or synchronously creates and registers a new one.
     *
     * @param pyChain
     *         the python chain to create the secret for.
     * @return the AES key that is use by the {@code PythonFunction} to read and interpreter python connections.
     */
    public static char[] getSharedSecret(PythonOperatorChain pyChain) {
        PythonDistribution pyDist = pyChain.getPythonDist();
        return getSharedSecretSync(pyDist);
    }

    /**
     * Gets an existing shared secret for the given py operator or synchronously creates and registers a new one.
     *
     * @param pyOp
     *         the python operator to create the secret for.
     * @return the AES key that is use by the {@code PythonFunction} to read and interpreter python connections.
     */
    public static char[] getSharedSecret(PythonOperator pyOp) {
        PythonDistribution pyDist = pyOp.getPythonOperatorDescription().getExtension().getPythonDist();
        return getSharedSecretSync(pyDist);
    }

    /**
     * Gets an existing shared secret for the given py dist or synchronously creates and registers a new one.
     *
     * @param pyDist
     *         the python dist to create the secret for.
     * @return the AES key that is use by the {@code PythonFunction} to read and interpreter python connections.
     */
    private static synchronized char[] getSharedSecretSync(PythonDistribution pyDist) {
        // Synchronized, so concurrent first callers for a distribution all get the single key
        // generated once.
        return secretMap.computeIfAbsent(pyDist, dist -> generateSecret());
    }

    /**
     * Generates a new secret for communication between the server and the client
     *
     * @return a new secret.
     */
    private static char[] generateSecret() {
        // random 256 bit key, URL-safe Base64 encoded
        byte[] keyBytes = new byte[32];
        // 32 random bytes encode to 44 URL-safe Base64 characters, one of them '=' padding.
        SecureRandom rnd = new SecureRandom();

        // A key whose encoding starts with '-' is redrawn, up to 21 draws in total.
        int abortCounter = 0;
        char[] secret;
        do {
            rnd.nextBytes(keyBytes);
            secret = Base64.getUrlEncoder().encodeToString(keyBytes).toCharArray();
        } while (secret[0] == '-' && abortCounter++ < 20);

        if (secret[0] == '-') {
            LogService.getRoot().log(Level.SEVERE, "BUG: Server communication secret still starts with leading dash!");

            // just try to use something, this will always be invalid
            secret = "NO_SEC".toCharArray();
        }

        return secret;
    }

    /**
     * The secret is decoded with the URL-safe decoder to match generateSecret. 44 characters give
     * a 32-byte AES-256 key.
     */
    private static List<PythonFunctionConnectionParam> processConnectionParameters(Map<String, String> plainMap, List<String> keysToEncrypt, char[] secret)
            throws GeneralSecurityException {
        // have symmetric key that we can use for encryption
        SecretKeySpec keySpec = new SecretKeySpec(Base64.getUrlDecoder().decode(new String(secret)), "AES");
        final SecureRandom rnd = new SecureRandom();
        // One cipher is reused and re-initialised for each entry with a fresh IV. GCM must never
        // encrypt twice with the same key and IV.
        final Cipher cipher = Cipher.getInstance(ALGO);
        List<PythonFunctionConnectionParam> processedParams = new ArrayList<>();

        // go through parameters and encrypt the ones that are sensitive
        for (Map.Entry<String, String> e : plainMap.entrySet()) {
            // no value for this connection parameter
            if (e.getValue() == null) {
                // Entries with a null value are dropped and not forwarded at all.
                continue;
            }

            // non-sensitive key
            if (!keysToEncrypt.contains(e.getKey())) {
                processedParams.add(new PythonFunctionConnectionParam(e.getKey(), e.getValue(), false));
                continue;
            }

            // 12 bytes standard for GCM (nonce)
            byte[] iv = new byte[IV_LENGTH];
            // A fresh random 12-byte nonce is drawn for every encrypted value.
            rnd.nextBytes(iv);

            // have some strong block-mode for all our secure connections
            GCMParameterSpec paramSpec = new GCMParameterSpec(TAG_LENGTH, iv);
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, paramSpec);

            // doFinal returns the ciphertext followed by the 16-byte tag. Example: a 5-byte UTF-8
            // value gives 21 bytes, and with the nonce prefix the output is 33 bytes.
            byte[] cipherText = cipher.doFinal(e.getValue().getBytes(StandardCharsets.UTF_8));

            // output = nonce + ciphertext
            byte[] out = ByteBuffer.allocate(iv.length + cipherText.length).put(iv).put(cipherText).array();

            // convert to base64 for the entry to be readable as python env param
            String b64 = Base64.getEncoder().encodeToString(out);
            // The value is standard Base64, not the URL-safe form used for the secret. The true
            // flag marks it for decryption.
            processedParams.add(new PythonFunctionConnectionParam(e.getKey(), b64, true));
        }

        return processedParams;
    }

}
