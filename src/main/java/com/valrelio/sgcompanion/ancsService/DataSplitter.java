/*
 * Collects a message in a 1024-byte little-endian buffer and hands it out in fixed-size chunks.
 * Callers call reset with the chunk size, write through the returned buffer, then iterate. Each
 * iterator splits the bytes written up to that point into chunks of that size, and the last chunk
 * may be shorter.
 */
package com.valrelio.sgcompanion.ancsService;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Iterator;

/**
 * Splits the given {@link #reset(int) buffer} in several chunks
 */
public class DataSplitter implements Iterable<byte[]> {
    private final ByteBuffer mBuffer = ByteBuffer.allocate(1024);
    private int mMtu;

    DataSplitter() {
        mBuffer.order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Resets the internal position to 0 and prepares the buffer for {@link #iterator() splitting}
     * @return The internal buffer to write data
     */
    ByteBuffer reset(int mtu) {
        mMtu = mtu;
        mBuffer.position(0);
        return mBuffer;
    }

    @Override
    public Iterator<byte[]> iterator() {
        return new BlockIterator();
    }

    private class BlockIterator implements Iterator<byte[]> {
        private final int blocks, lastSize;
        private int cur = 0;

        /**
         * For example, 45 bytes at size 20 give 2 full blocks plus a 5-byte last one, 3 in all. 40
         * bytes give exactly 2, and 0 bytes give none. A size of 0 would divide by zero.
         */
        private BlockIterator() {
            final int length = mBuffer.position();
            int count = length / mMtu;
            int mod = length % mMtu;
            if (mod == 0) {
                lastSize = mMtu;
            } else {
                lastSize = mod;
                count++;
            }
            blocks = count;
        }

        @Override
        public boolean hasNext() {
            return cur < blocks;
        }

        @Override
        public byte[] next() {
            final byte[] data = new byte[cur == blocks - 1 ? lastSize : mMtu];
            mBuffer.position(mMtu * cur);
            mBuffer.get(data);
            cur++;
            return data;
        }
    }
}
