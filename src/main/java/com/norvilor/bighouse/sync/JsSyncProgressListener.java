/*
 * Adapts the sync library's progress callbacks into calls on SyncProgressMethods, which forwards
 * them to JavaScript. Fractions are scaled to whole percents, errors become localized messages
 * through SyncErrorDecoder, and status changes and step errors read the overall percent from the
 * SyncManager's current device status. Each forward is skipped when no SyncProgressMethods was
 * given.
 */
package com.norvilor.bighouse.sync;

import android.content.Context;

import com.valrelio.sync.service.SyncManager;
import com.valrelio.sync.service.status.SyncStepStatus;
import com.valrelio.sync.synchronize.SyncException;
import com.valrelio.sync.synchronize.SyncProgressListener;

public class JsSyncProgressListener implements SyncProgressListener {
    @Override
    public void onStarted() {

    }

    private Context mContext;
    private SyncProgressMethods mSyncProgressMethods;
    private SyncManager mSyncManager;

    public JsSyncProgressListener(final Context context, final SyncProgressMethods syncMethods, final SyncManager syncManager) {
        mContext = context;
        mSyncProgressMethods = syncMethods;
        mSyncManager = syncManager;
    }

    private String message(final SyncException error) {
        // A null error yields a fixed English fallback instead of a decoded message.
        return error != null ? new SyncErrorDecoder(mContext).getString(error.messageCode) : "Unknown Error happened";
    }

    @Override
    public void onCompleted() {
        if (mSyncProgressMethods != null)
            mSyncProgressMethods.onSyncSucceeded();
    }

    @Override
    public void onWholeSyncError(final SyncException error) {
        final String mes = message(error);
        if (mSyncProgressMethods != null)
            mSyncProgressMethods.onSyncFailed(mes);
    }

    @Override
    public void onProgress(final int stepId, final float stepProgress, final float totalProgress) {
        // The int cast truncates: a fraction of 0.999 becomes 99, not 100.
        if (mSyncProgressMethods != null)
            mSyncProgressMethods.onStepProgress(stepId, (int) (stepProgress * 100.0), (int) (totalProgress * 100.0));
    }

    @Override
    public void onStepStatusChanged(final int stepId, final SyncStepStatus.Code status) {
        // A step in progress reports 0 within the step; any other status reports 100.
        final int percentInStep = status == SyncStepStatus.Code.IN_PROGRESS ? 0 : 100;
        // Unlike onProgress, the overall value comes from the manager, not the callback; a percent
        // of 0.42 gives 42.
        final int globalPercent = (int) (mSyncManager.getCurrentDeviceStatus().percent * 100.0);
        if (mSyncProgressMethods != null)
            mSyncProgressMethods.onPublishState(stepId, percentInStep, globalPercent, "", status);
    }

    @Override
    public void onStepError(final int stepId, final SyncException error) {
        final int globalPercent = (int) (mSyncManager.getCurrentDeviceStatus().percent * 100.0);
        final String mes = message(error);

        // A failed step is reported as 100 through the step, with its decoded message.
        if (mSyncProgressMethods != null)
            mSyncProgressMethods.onStepFailed(stepId, 100, globalPercent, mes);
    }

    @Override
    public void onStopped() {

    }
}
