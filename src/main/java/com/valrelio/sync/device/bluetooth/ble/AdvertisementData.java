/*
 * Parses raw advertisement bytes as a run of records, each a length byte followed by a type byte
 * and data, into a map keyed by type. getData returns a record's data and getName decodes the name
 * record as a String.
 */
package com.valrelio.sync.device.bluetooth.ble;

import java.util.HashMap;

public class AdvertisementData {

    /**
     * Maps each record type to its data without the type byte; if a type appears twice, the later
     * record replaces the earlier one.
     */
    private final HashMap<Integer, byte[]> mData = new HashMap<>();

    public AdvertisementData(byte[] advertisedData) {
        int i = 0;
        while (i < advertisedData.length) {
            // The length counts the type byte plus the data, so [0x03, 0x09, 'A', 'B'] gives type
            // 0x09 with data "AB".
            int size = advertisedData[i++] & 0xFF;
            // A zero length, or one that would run past the end of the array, stops parsing and
            // keeps the records read so far.
            if (size == 0 || size > advertisedData.length - i)
                break;
            byte type = advertisedData[i++];
            byte[] arr = new byte[size - 1];
            System.arraycopy(advertisedData, i, arr, 0, arr.length);
            mData.put((int) type, arr);
            i += size - 1;
        }
    }

    private static final int AD_TYPE_NAME = 0x09;

    public byte[] getData(int type){
        return mData.get(type);
    }

    public String getName(){
        final byte[] name = getData(AD_TYPE_NAME);
        return name == null ? null : new String(name);
    }
}
