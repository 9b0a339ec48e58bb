/*
 * Holds one shared constant, a data block size of 20.
 */
package com.valrelio.sync;

public interface Constants {
    int DATA_BLOCK_SIZE = 20;
}
