package com.valrelio.sync.mms;

/**
 * Holds key material as seventeen 32-byte keys and seventeen 16-byte salts, indexed by key-set
 * number. DataConversions reads KEY[key_set] with SALT[key_set], and the keyset constant equals
 * the last valid index.
 */
public interface Keys {
    int USER_DATA_ENCRYPTION_KEYSET2_0 = 16;
    byte[] KEY0 = new byte[32];
    byte[] SALT0 = new byte[16];
    byte[][] KEY = {new byte[32], new byte[32], new byte[32], new byte[32], new byte[32], new byte[32], new byte[32], new byte[32], new byte[32], new byte[32], new byte[32], new byte[32], new byte[32], new byte[32], new byte[32], new byte[32], new byte[32]};
    byte[][] SALT = {new byte[16], new byte[16], new byte[16], new byte[16], new byte[16], new byte[16], new byte[16], new byte[16], new byte[16], new byte[16], new byte[16], new byte[16], new byte[16], new byte[16], new byte[16], new byte[16], new byte[16]};
}
