/*
 * Wraps one AES/CBC cipher with zero-byte padding, using a key and IV supplied through setKey and
 * setSalt. Both must be set before encrypt or decrypt is called. Each call reinitializes the
 * shared Cipher, so an instance must not be used by two threads at once.
 */
package com.valrelio.sync.mms;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SingleKeyCipher {
    private final Cipher mCipher;
    private byte[] mKey;
    private byte[] mSalt;

    public SingleKeyCipher() {
        try {
            // Failure to create the cipher is rethrown as an unchecked exception.
            mCipher = Cipher.getInstance("AES/CBC/ZeroBytePadding");
        } catch (Exception e) {
            throw new RuntimeException("Cannot create cipher", e);
        }
    }

    /**
     * The array is stored by reference, so later changes to it affect subsequent calls.
     */
    public void setKey(byte[] key) {
        mKey = key;
    }

    public void setSalt(byte[] salt) {
        mSalt = salt;
    }

    /**
     * init throws if the key length is not a valid AES size or if the salt is not 16 bytes.
     */
    public byte[] decrypt(byte[] data)
            throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException
    {
        SecretKeySpec skeySpec = new SecretKeySpec(mKey, "AES");
        mCipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(mSalt));
        return mCipher.doFinal(data);
    }

    public byte[] encrypt(byte[] data)
            throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException
    {
        SecretKeySpec skeySpec = new SecretKeySpec(mKey, "AES");
        mCipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(mSalt));
        return mCipher.doFinal(data);
    }
}
