/*
 * Decrypts a config server answer in one step: first Base64-decode the bytes, then AES-decrypt
 * them with the 16-byte MD5 digest of the key's UTF-8 bytes.
 */
package ads;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.spec.SecretKeySpec;

/**
 * The config server's answer is Base64 text of AES/ECB/PKCS5Padding, keyed with the MD5 digest
 * of the key string.
 */
public class Cipher {

    public static byte[] decrypt(byte[] data, String key) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("utf-8"));
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(javax.crypto.Cipher.DECRYPT_MODE, new SecretKeySpec(digest, "AES"));
        // doFinal throws on bad padding or a bad length, and that reaches the caller through
        // throws Exception.
        return cipher.doFinal(Base64.decode(data, Base64.DEFAULT));
    }
}
