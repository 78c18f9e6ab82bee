package com.zennonor.justpay.classes;

import com.zennonor.justpay.util.Constants;

import org.bouncycastle.util.encoders.Base64;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256 in GCM mode for the data, RSA under KEY_ENCIPHER for the AES key. Encrypted data is the
 * 12-byte IV followed by the ciphertext and its tag.
 */
public class CryptoUtil {

    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static CryptoUtil cryptoUtil;

    public static CryptoUtil getInstance() {
        if (cryptoUtil == null) cryptoUtil = new CryptoUtil();
        return cryptoUtil;
    }

    public SecretKey genSymmetricKey() throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        return generator.generateKey();
    }

    /**
     * Base64 of the AES key enciphered under KEY_ENCIPHER, ":", then Base64 of the encrypted text.
     */
    public String getSecuredRequestData(SecretKey key, String text) throws Exception {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, Constants.KEY_ENCIPHER.getPublicKey());
        String encipheredKey = new String(Base64.encode(rsa.doFinal(key.getEncoded())));
        byte[] encrypted = encrypt(key.getEncoded(), text.getBytes(StandardCharsets.UTF_8));
        return encipheredKey + ":" + new String(Base64.encode(encrypted));
    }

    /**
     * Reads a server's "data": Base64 of a JSON object encrypted under the request's key.
     */
    public JSONObject decryptData(String data, byte[] key) throws Exception {
        return new JSONObject(new String(decrypt(key, Base64.decode(data)), StandardCharsets.UTF_8));
    }

    public byte[] encrypt(byte[] key, byte[] data) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv));
        byte[] encrypted = cipher.doFinal(data);
        byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
        System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
        return result;
    }

    public byte[] decrypt(byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
        return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
    }
}
