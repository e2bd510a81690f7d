/*
 * Encrypts and decrypts byte arrays with AES/CBC/PKCS5Padding, using the key bytes both as the AES
 * key and as the IV; a null key returns the data unchanged.
 */
package galbetia.matrix.util;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesUtil {
    /**
     * The CBC IV must be 16 bytes, and the key doubles as the IV, so only a 16-byte key gets past
     * init.
     */
    public static byte[] encrypt(byte[] data, byte[] key) throws GeneralSecurityException {
        if (key == null) return data;

        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        IvParameterSpec iv = new IvParameterSpec(key);
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, iv);
        return cipher.doFinal(data);
    }

    /**
     * Decryption needs the same key that encrypt used; a wrong key or damaged data usually fails
     * the padding check with a GeneralSecurityException.
     */
    public static byte[] decrypt(byte[] data, byte[] key) throws GeneralSecurityException {
        if (key == null) return data;

        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        IvParameterSpec iv = new IvParameterSpec(key);
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, iv);
        return cipher.doFinal(data);
    }

}
