/*
 * Wraps AES-GCM, using the raw bytes of a string as the key. encrypt emits the cipher-chosen IV
 * followed by the ciphertext and authentication tag, and decrypt splits that same layout apart, so
 * both sides rely on IV_LENGTH. The Base64 and URI variants layer NO_WRAP Base64 text and Uri
 * percent-encoding over these byte forms, and they report failure as null. md5 gives a lowercase
 * hex digest.
 */
package com.velsadex.slib.utils;

import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SEncryption {
    private static final String TAG = "SEncryption";
    private static final boolean DEBUG = false;

    public static final String CIPHER_METHOD = "AES/GCM/NoPadding";
    public static final int IV_LENGTH = 12; // 96位IV（GCM推荐）
    public static final int GCM_TAG_BITS = 128; // 认证标签长度

    /**
     * Expects IV_LENGTH bytes of IV, then the ciphertext with its 128-bit tag. A wrong key or
     * altered bytes fail tag verification in doFinal, and the method returns null.
     */
    public static byte[] decrypt(byte[] data, String key) {
        // 提取IV和密文
        byte[] iv = new byte[IV_LENGTH];
        // Built outside the try, so input shorter than IV_LENGTH throws NegativeArraySizeException
        // instead of returning null; decryptBase64 catches it.
        byte[] cipherText = new byte[data.length-IV_LENGTH];
        System.arraycopy(data, 0, iv, 0, IV_LENGTH);
        System.arraycopy(data, IV_LENGTH, cipherText, 0, cipherText.length);

        GCMParameterSpec gcmSpec = new GCMParameterSpec(GCM_TAG_BITS, iv);
        // key.getBytes() uses the platform default charset, and the resulting length must be a
        // valid AES key size (16, 24 or 32 bytes) or cipher init throws and null is returned.
        SecretKeySpec secretKey = new SecretKeySpec(key.getBytes(), CIPHER_METHOD);
        // 初始化解密器
        try {
            Cipher cipher = Cipher.getInstance(CIPHER_METHOD);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, gcmSpec);

            // 执行解密
            return cipher.doFinal(cipherText);
        } catch (Exception e) {
            log("Exception: " + e);
            return null;
        }
    }

    public static String decryptBase64(String base64Data, String key) {
        log("decryptBase64 IN: " + base64Data);
        byte[] result;
        try {
            byte[] encryptedBinary = Base64.decode(base64Data, Base64.NO_WRAP);
            log("base64 ok " + encryptedBinary.length);
            result = decrypt(encryptedBinary, key);
        } catch (Exception e) {
            log("Exception: " + e);
            return null;
        }
        if (result == null) {
            return null;
        }
        String ret = new String(result, StandardCharsets.UTF_8);
        log("decryptBase64 OUT: " + ret);
        return ret;
    }

    public static byte[] encrypt(String data, String key) {
        SecretKeySpec secretKey = new SecretKeySpec(key.getBytes(), CIPHER_METHOD);
        try {
            Cipher cipher = Cipher.getInstance(CIPHER_METHOD);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            // Read after init so it can be prepended to the output; decrypt assumes it is exactly
            // IV_LENGTH bytes long.
            byte[] iv = cipher.getIV(); // 自动生成安全IV

            // 执行加密（返回的密文包含认证标签）
            byte[] cipherText = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));

            // 合并IV和密文（IV在前）
            byte[] result = new byte[iv.length + cipherText.length];
            System.arraycopy(iv, 0, result, 0, iv.length);
            System.arraycopy(cipherText, 0, result, iv.length, cipherText.length);

            // Output length is IV plus plaintext plus a 16-byte tag: "abc" gives 12 + 3 + 16 = 31
            // bytes, which encryptBase64 turns into 44 characters.
            return result;
        } catch (Exception e) {
            log("Exception: " + e);
            return null;
        }
    }

    public static String encryptBase64(String data, String key) {
        log("encryptBase64 IN: " + data);
        byte[] encryptedBinary = SEncryption.encrypt(data, key);
        if (encryptedBinary == null) {
            return null;
        }
        String ret = Base64.encodeToString(encryptedBinary, Base64.NO_WRAP);
        log("encryptBase64 OUT: " + ret);
        return ret;
    }

    /**
     * Percent-encodes first, so decrypting yields the encoded text, and the reader must Uri.decode
     * it to recover the original.
     */
    public static byte[] encryptUri(String data, String key) {
        String uriEncoded = Uri.encode(data);
        return encrypt(uriEncoded, key);
    }

    public static String encryptUriBase64(String data, String key) {
        log("encryptBase64 IN: " + data);

        byte[] encryptedBinary = encryptUri(data, key);
        if (encryptedBinary == null) {
            return null;
        }

        String ret = Base64.encodeToString(encryptedBinary, Base64.NO_WRAP);
        log("encryptBase64 OUT: " + ret);
        return ret;
    }

    public static byte[] generateSecurityBytes(int length) {
        byte[] bytes = new byte[length];
        SecureRandom secureRandom = new SecureRandom();
        secureRandom.nextBytes(bytes);
        return bytes;
    }

    /**
     * Returns "" for null or empty input and when MD5 is unavailable; otherwise hashes the
     * default-charset bytes.
     */
    public static String md5(String str) {
        if (str == null || str.isEmpty()) {
            return "";
        }
        MessageDigest md = null;
        try {
            StringBuilder buf = new StringBuilder();
            md = MessageDigest.getInstance("MD5");
            md.update(str.getBytes());
            byte b[] = md.digest();
            int i;
            for (int offset = 0; offset < b.length; offset++) {
                i = b[offset];
                // Maps each signed byte to 0..255 and pads values below 16, so every byte gives
                // two hex digits: -16 becomes 240 and "f0", and 10 becomes "0a".
                if(i<0){
                    i+=256;
                }
                if (i<16) {
                    buf.append("0");
                }
                buf.append(Integer.toHexString(i));
            }
            return buf.toString();
        } catch (NoSuchAlgorithmException e) {
            log("NoSuchAlgorithmException: " + e.getMessage());
            return "";
        }
    }

    private static void log(String str) {
        if (DEBUG) {
            Log.i(TAG, "[SYS] " + str);
        }
    }
}
