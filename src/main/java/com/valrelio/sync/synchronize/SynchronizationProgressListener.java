/*
 * Callback contract that SynchronizationExecutor reports to through its publish methods, where
 * each step event carries the id of the step that was running. The progress value it receives is
 * the average of device and MMS progress computed by SyncProgressTracker. HandlerWrap decorates
 * any listener so that each callback is re-posted to a Handler rather than run on the sync thread,
 * capturing the arguments as final locals so the delegate sees call-time values.
 */
package com.valrelio.sync.synchronize;

import android.os.Handler;

import com.valrelio.sync.service.status.SyncStepStatus;

public interface SynchronizationProgressListener {
    void onStarted();

    /**
     * stepProgress is the mean of the latest device and MMS values. For example, device 0.6 and
     * MMS 0.2 arrive as 0.4, and each run step starts with a 0 published by the tracker reset.
     */
    void onProgress(int stepId, float stepProgress);

    void onStepStatusChanged(int stepId, SyncStepStatus.Code status);

    void onStepError(int stepId, SyncException e);

    void onWholeSyncError(SyncException e);

    void onCompleted();

    void onStopped();

    class HandlerWrap implements SynchronizationProgressListener {
        /**
         * A no-argument Handler binds to the Looper of the constructing thread, which must have
         * one. Build the wrapper on the thread that should receive the callbacks.
         */
        private final Handler mHandler = new Handler();
        /**
         * A null delegate is accepted here and only fails, with a NullPointerException, when a
         * posted callback runs.
         */
        private final SynchronizationProgressListener mSyncProgressListener;

        public HandlerWrap(SynchronizationProgressListener listener) {
            this.mSyncProgressListener = listener;
        }

        @Override
        public void onCompleted() {
            // Callbacks keep their posting order but run after this method returns. An onCompleted
            // posted by the executor may therefore be delivered after start() has already closed
            // the connection.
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
        public void onProgress(final int stepId, final float progress) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mSyncProgressListener.onProgress(stepId, progress);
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
        public void onStepError(final int stepId, final SyncException exception) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mSyncProgressListener.onStepError(stepId, exception);
                }
            });
        }
    }
}
