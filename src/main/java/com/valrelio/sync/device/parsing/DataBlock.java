/*
 * Wraps a byte array and reads or writes unsigned little-endian integers at given offsets, with
 * bulk copy and zero-fill helpers; FileHeader and LocationInfo decode their fields through it.
 */
package com.valrelio.sync.device.parsing;

import java.util.Arrays;

public class DataBlock {
    public final byte[] data;

    /**
     * Twenty bytes matches the packet size File.addData assumes for every packet except possibly
     * the last.
     */
    public DataBlock() {
        this(20);
    }

    public DataBlock(final byte[] data) {
        this.data = data;
    }

    public DataBlock(final int sizeBytes) {
        this.data = new byte[sizeBytes];
    }

    public int readUint8(final int position) {
        return this.data[position] & 0xff;
    }

    /**
     * Low byte first: bytes 0x34 at position and 0x12 at position+1 give 0x1234.
     */
    public int readUint16(final int position) {
        return ((this.data[position + 1] & 0xff) << 8) | (this.data[position] & 0xff);
    }

    /**
     * Built from two 16-bit halves, low half first; results of 2^31 or more come back negative
     * because the return type is a signed int.
     */
    public int readUint32(final int position) {
        return ((readUint16(position + 2) & 0xffff) << 16) | (readUint16(position) & 0xffff);
    }

    public void writeUint8(final int position, int val) {
        this.data[position] = (byte)val;
    }

    public void writeUint16(final int position, int val) {
        writeUint8(position, val % 256);
        writeUint8(position + 1, val / 256);
    }

    public void writeUint32(final int position, int val) {
        writeUint16(position, val & 0xffff);
        writeUint16(position + 2, val >>> 16);
    }

    public void setBytes(final byte[] src, final int srcPos, final int len) {
        setBytes(src, srcPos, 0, len);
    }

    public void setBytes(final byte[] src, final int srcPos, final int thisPos, final int len) {
        System.arraycopy(src, srcPos, this.data, thisPos, len);
    }

    public void erase() {
        Arrays.fill(this.data, (byte)0);
    }
}
