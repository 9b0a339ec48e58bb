/*
 * Computes a 16-bit checksum incrementally: the value starts at 0xffff, and each byte is XORed in,
 * followed by eight right shifts that each XOR in 0xa001 when a 1 bit falls off. Calls to add
 * extend the value until reset.
 */
package com.valrelio.sync.utils;

public class Crc16 {
    private static final String LOG_TAG = Crc16.class.getSimpleName();
    private int mValue;

    public Crc16() {
        reset();
    }

    public void reset() {
        mValue = 0xffff;
    }

    public int getValue() {
        return mValue;
    }

    public void add(final byte[] data, final int startingOffset, final int length) {
        for (int i = 0; i < length; i++) {
            int code = data[i + startingOffset];
            // Turns the signed byte into the range 0 to 255, for example -1 into 255.
            if (code < 0) {
                code += 256;
            }

            mValue ^= code;
            for (int j = 0; j < 8; j++) {
                if ((mValue & 1) != 0) {
                    mValue = (mValue >> 1) ^ 0xa001;
                } else {
                    mValue = mValue >> 1;
                }
            }
        }
    }

    public void add(final byte[] data) {
        this.add(data, 0, data.length);
    }
}
