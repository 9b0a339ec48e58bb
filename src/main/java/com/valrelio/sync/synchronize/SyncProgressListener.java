/*
 * Callback contract for a sync run, covering per-step and total progress, step status changes,
 * step and whole-sync errors, and start, completion and stop. HandlerWrap decorates any listener
 * so that each callback is re-posted to a Handler instead of running on the calling thread.
 * Background sync code can therefore notify code bound to another thread's Looper. Its only
 * difference from SynchronizationProgressListener is the extra totalProgress argument of
 * onProgress.
 */
package com.valrelio.sync.synchronize;

import android.os.Handler;

import com.valrelio.sync.service.status.SyncStepStatus;

public interface SyncProgressListener {
    void onStarted();

    void onProgress(int stepId, float stepProgress, float totalProgress);

    void onStepStatusChanged(int stepId, SyncStepStatus.Code status);

    void onStepError(int stepId, SyncException e);

    void onWholeSyncError(SyncException e);

    void onCompleted();

    void onStopped();

    /**
     * Each callback captures its arguments as final locals and posts a Runnable that forwards
     * them, so the delegate sees the values as they were at call time.
     */
    class HandlerWrap implements SyncProgressListener {
        /**
         * A no-argument Handler binds to the Looper of the thread that constructs the wrapper.
         * Create the wrapper on the thread that should receive the callbacks, and make sure that
         * thread has a Looper.
         */
        private final Handler mHandler = new Handler();
        /**
         * A null delegate is not rejected here. It only fails with a NullPointerException later,
         * when a posted callback runs on the handler's thread.
         */
        private final SyncProgressListener mSyncProgressListener;

        public HandlerWrap(SyncProgressListener listener) {
            this.mSyncProgressListener = listener;
        }

        @Override
        public void onCompleted() {
            // Posted callbacks run in the order they were posted, but only after this method has
            // returned, so the caller cannot rely on the delegate having been notified yet.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mSyncProgressListener.onCompleted();
                }
            });
        }

        @Override
        public void onWholeSyncError(final SyncException e) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mSyncProgressListener.onWholeSyncError(e);
                }
            });
        }

        @Override
        public void onStopped() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mSyncProgressListener.onStopped();
                }
            });
        }

        @Override
        public void onStarted() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mSyncProgressListener.onStarted();
                }
            });
        }

        @Override
        public void onProgress(final int stepId, final float stepProgress, final float totalProgress) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mSyncProgressListener.onProgress(stepId, stepProgress, totalProgress);
                }
            });
        }

        @Override
        public void onStepStatusChanged(final int stepId, final SyncStepStatus.Code status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mSyncProgressListener.onStepStatusChanged(stepId, status);
                }
            });
        }

        @Override
        public void onStepError(final int stepId, final SyncException e) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mSyncProgressListener.onStepError(stepId, e);
                }
            });
        }
    }
}
