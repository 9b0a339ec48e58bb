/*
 * Byte helpers for the MMS code: hex text to bytes, mixing a PIN into a key, and symmetric
 * encryption through SingleKeyCipher. Each encrypt or decrypt builds a fresh cipher and picks key
 * and salt from Keys by key-set index. It XORs the optional PIN into the key and then runs the
 * cipher. Overloads without those arguments use key set 0 and no PIN.
 */
package com.valrelio.sync.mms;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

public class DataConversions {

    /**
     * XORs the leading bytes of data with the chars of key_str, position by position, and copies
     * later bytes unchanged into a new array. For example, data {0x10, 0x20} with key "A" (0x41)
     * gives {0x51, 0x20}.
     */
    public static byte[] xorKey(byte[] data, String key_str) {
        byte[] result = new byte[data.length];

        for(int i = 0; i < data.length; ++i) {
            result[i] = data[i];
            if(i < key_str.length()) {
                result[i] ^= key_str.charAt(i);
            }
        }

        return result;
    }

    public static byte[] parseHexData(String data) {
        // Removes "0x" markers, newlines and spaces so that only digit pairs remain.
        String temp = data.replace("0x", "");
        temp = temp.replace("\n", "");
        temp = temp.replace(" ", "");
        // An odd digit count is padded with a trailing zero, so "abc" becomes 0xab, 0xc0.
        if(temp.length() % 2 == 1) {
            temp = temp + "0";
        }

        byte[] result = new byte[temp.length() / 2];

        for(int i = 0; i < temp.length() / 2; ++i) {
            result[i] = (byte)Integer.parseInt(temp.substring(i * 2, i * 2 + 2), 16);
        }

        return result;
    }

    /**
     * Pairs digits with no cleanup. An odd final digit is ignored, so "abc" yields only 0xab.
     */
    public static byte[] hexToBinary(String input) {
        int len = input.length() / 2;
        byte[] output = new byte[len];

        for(int i = 0; i < len; ++i) {
            output[i] = (byte)((Character.digit(input.charAt(i * 2), 16) << 4) + Character.digit(input.charAt(i * 2 + 1), 16));
        }

        return output;
    }

    public static byte[] decrypt(byte[] data) throws MmsException {
        return decrypt(data, null);
    }

    public static byte[] decrypt(byte[] data, String current_pin) throws MmsException {
        return decrypt(data, current_pin, (byte) 0);
    }

    public static byte[] decrypt(byte[] data, String current_pin, byte key_set) throws MmsException {
        SingleKeyCipher aes = new SingleKeyCipher();

        byte[] key = Keys.KEY[key_set];
        if(current_pin != null) {
            // xorKey returns a new array, so the shared Keys entry is not altered by PIN mixing.
            key = xorKey(Keys.KEY[key_set], current_pin);
        }
        aes.setKey(key);
        aes.setSalt(Keys.SALT[key_set]);
        try {
            return aes.decrypt(data);
        } catch (Exception e) {
            // Any cipher failure becomes an MmsException with the default code, and the cause is
            // not attached.
            throw new MmsException("Failed to decrypt response");
        }
    }

    /**
     * Unlike decrypt, cipher exceptions reach the caller unwrapped.
     */
    public static byte[] encrypt(byte[] data, String current_pin, byte key_set) throws IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException, InvalidKeyException {
        SingleKeyCipher aes = new SingleKeyCipher();
        byte[] key = Keys.KEY[key_set];
        if(current_pin != null) {
            key = xorKey(Keys.KEY[key_set], current_pin);
        }

        aes.setKey(key);
        aes.setSalt(Keys.SALT[key_set]);
        return aes.encrypt(data);
    }

    public static byte[] encrypt(byte[] data) throws IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException, InvalidKeyException {
        return encrypt(data, null);
    }

    private static byte[] encrypt(byte[] data, String current_pin) throws InvalidKeyException, BadPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException {
        return encrypt(data, current_pin, (byte) 0);
    }
}
