/*
 * Encrypts and decrypts byte arrays with AES in CBC mode and PKCS5 padding, using the key and IV
 * stored by Init, which must be called first; each call builds a fresh Cipher.
 */
package jp.obririx.iidxum.musicplayer;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypter {
    SecretKeySpec m_key;
    IvParameterSpec m_initialVector;

    public void Init(byte[] key, byte[] iv) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        // The key length is not checked here; a length AES does not accept makes cipher.init
        // throw.
        m_key = new SecretKeySpec(key, "AES");
        // Encrypt and Decrypt both use this IV, so data decrypts only with the same Init values.
        m_initialVector = new IvParameterSpec(iv);
    }

    public byte[] Encrypt(byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, m_key,m_initialVector);

        return cipher.doFinal(data);
    }

    public byte[] Decrypt( byte[] encryptedData ) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, m_key, m_initialVector);

        // A wrong key or IV, or altered data, usually fails the padding check and throws.
        return cipher.doFinal(encryptedData);
    }
}
