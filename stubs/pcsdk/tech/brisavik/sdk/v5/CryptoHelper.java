// Stand-in for the PC SDK's cryptography (package tech.brisavik.sdk.v5), which no registry serves:
// only what the KYC library calls, done with java.security and javax.crypto. Key pairs are
// software P-256 pairs; no key is kept under an alias here.
package tech.brisavik.sdk.v5;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoHelper {
    public static final String SIGNATURE_ALGORITHM = "SHA256withECDSA";
    private static final int PBKDF2_ITERATIONS = 10000;

    public static class KeyPairGenerationResult {
        public int errorCode;
        /** X.509 encoding of the public key. */
        public byte[] publicKey;
        /** PKCS#8 encoding of the private key, for a software pair. */
        public byte[] privateKey;
        /** Set instead of privateKey for a pair kept in a key store. */
        public String keyAlias;
    }

    /**
     * A software P-256 pair: privateKey is set, keyAlias is null. errorCode is non-zero on failure.
     */
    public static KeyPairGenerationResult generateKeyPair() {
        KeyPairGenerationResult result = new KeyPairGenerationResult();
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            KeyPair pair = generator.generateKeyPair();
            result.publicKey = pair.getPublic().getEncoded();
            result.privateKey = pair.getPrivate().getEncoded();
        } catch (Exception e) {
            result.errorCode = 1;
        }
        return result;
    }

    /**
     * The public key kept under the alias, or null: this stand-in keeps no keys under aliases.
     */
    public static byte[] getPublicKey(String alias) {
        return null;
    }

    /**
     * 32 bytes derived from the password (UTF-8 text) and salt with PBKDF2-HMAC-SHA256.
     */
    public static byte[] PBKDF2SHA256(byte[] password, byte[] salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec(new String(password, StandardCharsets.UTF_8).toCharArray(), salt, PBKDF2_ITERATIONS, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * AES with a random IV put before the ciphertext: GCM when authenticated, else CBC. Null on
     * failure.
     */
    public static byte[] encryptData(byte[] key, byte[] data, boolean authenticated) {
        try {
            byte[] iv = new byte[authenticated ? 12 : 16];
            new SecureRandom().nextBytes(iv);
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key, iv, authenticated).doFinal(data);
            byte[] result = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, result, 0, iv.length);
            System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reverses encryptData with the same key and flag. Null on failure, such as a wrong key.
     */
    public static byte[] decryptData(byte[] key, byte[] data, boolean authenticated) {
        try {
            int ivLength = authenticated ? 12 : 16;
            byte[] iv = new byte[ivLength];
            System.arraycopy(data, 0, iv, 0, ivLength);
            return cipher(Cipher.DECRYPT_MODE, key, iv, authenticated).doFinal(data, ivLength, data.length - ivLength);
        } catch (Exception e) {
            return null;
        }
    }

    private static Cipher cipher(int mode, byte[] key, byte[] iv, boolean authenticated) throws Exception {
        Cipher cipher = Cipher.getInstance(authenticated ? "AES/GCM/NoPadding" : "AES/CBC/PKCS5Padding");
        AlgorithmParameterSpec spec = authenticated ? new GCMParameterSpec(128, iv) : new IvParameterSpec(iv);
        cipher.init(mode, new SecretKeySpec(key, "AES"), spec);
        return cipher;
    }

    /**
     * SHA-256 of the data as lowercase hex text, or null on failure.
     */
    public static String getSHA256(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Signs the provider's data with the PKCS#8 private key (an alias finds no key here). Null on
     * failure.
     */
    public static byte[] generateSignature(String alias, byte[] privateKey, PCPlainDataProvider data) {
        if (alias != null || privateKey == null) {
            return null;
        }
        try {
            Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
            signature.initSign(KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(privateKey)));
            signature.update(data.getData());
            return signature.sign();
        } catch (Exception e) {
            return null;
        }
    }
}
