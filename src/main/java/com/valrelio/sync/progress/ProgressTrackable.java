/*
 * Lets an object be given a ProgressListener to report progress to.
 */
package com.valrelio.sync.progress;

public interface ProgressTrackable {
    void setProgressListener(ProgressListener listener);
}
