/*
 * Divides a data length into fixed-size blocks, where only the last one may be shorter. For
 * dataSize 10 and blockSize 4 there are 3 blocks at offsets 0, 4 and 8, and the last holds the
 * remainder of 2.
 */
package com.valrelio.sync.utils;

public class DataSplitter {

    public final int blockSize;
    public final int dataSize;
    public final int remainder;
    public final int blocksCount;

    public DataSplitter(int dataSize, int blockSize) {
        this.blockSize = blockSize;
        this.dataSize = dataSize;
        // blockSize must be non-zero, because the integer division throws ArithmeticException
        // otherwise.
        int blocksCount = this.dataSize / this.blockSize;
        remainder = this.dataSize % this.blockSize;
        if (remainder > 0) {
            blocksCount++;
        }
        this.blocksCount = blocksCount;
    }

    public int getActualBlockSize(int blockIndex) {
        int actualBlockSize = this.blockSize;
        if (remainder != 0 && isLastBlock(blockIndex)) {
            actualBlockSize = remainder;
        }
        return actualBlockSize;
    }

    public boolean isLastBlock(int blockIndex) {
        return blockIndex == blocksCount - 1;
    }

    public int getBlockOffset(int blockIndex) {
        return this.blockSize * blockIndex;
    }
}
