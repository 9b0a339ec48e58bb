/*
 * Holds the size, CRC and packet count that File.addData checks incoming packets against.
 */
package com.valrelio.sync.device.parsing;

/**
 * Represents header for the {@link File}
 */
public class FileHeader {
    private int mSize; 
    
    private int mCrc;  
    
    private int mPackets;
    
    public int getSize() {
        return mSize;
    }
    
    public int getCrc() {
        return mCrc;
    }
    
    public int getPackets() {
    	return mPackets;
    }

    /**
     * Reads three little-endian unsigned 16-bit fields at offsets 0, 2 and 4, so each is at most
     * 65535.
     */
    public void setHeader(final DataBlock dataBlock) {
        mSize = dataBlock.readUint16(0);
        mCrc = dataBlock.readUint16(2);
        mPackets = dataBlock.readUint16(4);
    }
    
    @Override
    public String toString() {
        return String.format("Size: %d, Crc: %d, Packets: %d", mSize, mCrc, mPackets);
    }
}
