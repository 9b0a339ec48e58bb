/*
 * Callback interface that receives progress updates as a float value.
 */
package com.valrelio.sync.progress;

public interface ProgressListener {
    void onProgress(float progress);
}
