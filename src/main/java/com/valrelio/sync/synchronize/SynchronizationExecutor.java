/*
 * Runs one device sync as an ordered list of step ids, deciding for each id whether its Step runs
 * or is reported as skipped. start() pauses for a second and then passes either the
 * specific-courses list or the connection's available step list to performSync. Each Step gets
 * this executor and reports through the publish methods, which tag events with mCurrentStepId and
 * forward them to the optional SynchronizationProgressListener. Device and MMS progress callbacks
 * feed SyncProgressTracker, which publishes their average. On success or failure the MMS
 * transaction is stopped with a reason string, and then the token is cleared and the connection
 * closed.
 */
package com.valrelio.sync.synchronize;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.valrelio.sync.device.SgSyncCodes;
import com.valrelio.sync.device.exceptions.DeviceInteractionException;
import com.valrelio.sync.device.parsing.DeviceInfo;
import com.valrelio.sync.device.touch2.SyncStatusListener;
import com.valrelio.sync.mms.MmsException;
import com.valrelio.sync.mms.parsing.PendingSyncInfo;
import com.valrelio.sync.progress.ProgressListener;
import com.valrelio.sync.service.DeviceSyncConfig;
import com.valrelio.sync.service.status.SyncStepStatus;
import com.valrelio.sync.synchronize.steps.BeginStep;
import com.valrelio.sync.synchronize.steps.DynamicDataStep;
import com.valrelio.sync.synchronize.steps.FavoritesStep;
import com.valrelio.sync.synchronize.steps.LogsStep;
import com.valrelio.sync.synchronize.steps.MembershipStep;
import com.valrelio.sync.synchronize.steps.PreferencesStep;
import com.valrelio.sync.synchronize.steps.RoundsStep;
import com.valrelio.sync.synchronize.steps.SingleCourseStep;
import com.valrelio.sync.synchronize.steps.Step;
import com.valrelio.sync.synchronize.steps.UserCoursesStep;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class SynchronizationExecutor {

    private static final boolean USE_DEVICE_PENDING_SYNC_INFO = true;

    private static final String LOG_TAG = SynchronizationExecutor.class.getSimpleName();

    /**
     * An id is both the key into sStepsToRun and the id reported to listeners. Run order comes
     * from the array given to performSync, not from these values.
     */
    private static final int BEGIN_STEP_ID = 1;
    private static final int MEMBERSHIP_STEP_ID = 2;
    private static final int ROUNDS_STEP_ID = 3;
    private static final int FAVORITES_STEP_ID = 4;
    private static final int PREFERENCES_STEP_ID = 5;
    private static final int DYNAMIC_DATA_STEP_ID = 6;
    private static final int LOGS_STEP_ID = 7;
    private static final int USER_COURSES_STEP_ID = 8;
    /**
     * No step is registered for this id in the static block, so shouldRunStep returns false for it
     * unless addStepToRun registers one.
     */
    private static final int PHOTOS_STEP_ID = 9;
    private static final int SINGLE_COURSE_STEP_ID = 10;

    /**
     * Written to the device through connection.updateStatus once every step in the list has
     * finished.
     */
    private static final int SYNC_COMPLETE_STATUS = 10055;

    /**
     * Static, so every executor instance shares this registry, the Step objects in it and the
     * status listener last set on each of them. A later put with the same id replaces the earlier
     * step.
     */
    private static final SparseArray<Step> sStepsToRun = new SparseArray<>();

    static {
        sStepsToRun.put(MEMBERSHIP_STEP_ID, new MembershipStep());
        sStepsToRun.put(BEGIN_STEP_ID, new BeginStep());
        sStepsToRun.put(LOGS_STEP_ID, new LogsStep());
        sStepsToRun.put(PREFERENCES_STEP_ID, new PreferencesStep());
        sStepsToRun.put(USER_COURSES_STEP_ID, new UserCoursesStep());
        sStepsToRun.put(ROUNDS_STEP_ID, new RoundsStep());
        sStepsToRun.put(FAVORITES_STEP_ID, new FavoritesStep());
        sStepsToRun.put(DYNAMIC_DATA_STEP_ID, new DynamicDataStep());
        sStepsToRun.put(SINGLE_COURSE_STEP_ID, new SingleCourseStep());
    }

    private final DeviceSyncConfig mDeviceSyncConfig;
    private final Integer[] mAllStepIds;
    private final SyncProgressTracker mTracker = new SyncProgressTracker();
    private SynchronizationProgressListener mSyncProgressListener;
    SyncStatusListener mSyncStatusListener;

    /**
     * Used instead of mAllStepIds for a specific-courses update. shouldAlwaysRunStep forces all
     * three of these ids to run.
     */
    private static final Integer[] SPECIFIC_COURSES_STEP_IDS = {BEGIN_STEP_ID, SINGLE_COURSE_STEP_ID, DYNAMIC_DATA_STEP_ID};

    /**
     * Static counters written through instance setters, so a value set on one executor is seen by
     * all of them. They only feed the device-side decision for the photos and logs steps.
     */
    private static int sPhotosCount = 0;
    private static int sLogsCount = 0;
    /**
     * Set at the start of each step, so progress, status and error calls made while that step runs
     * are attributed to it. After a SyncException it still holds the last step attempted, which is
     * where onSyncFail publishes FAILED.
     */
    private int mCurrentStepId;
    /**
     * Cached result of the MMS pending-sync query, kept only when the query returns at least one
     * entry.
     */
    private PendingSyncInfo mDevicePendingSyncInfo;

    public SynchronizationExecutor(Context context, DeviceSyncConfig syncConfig) {
        // The context is only null-checked and is not stored.
        if (context == null) {
            throw new NullPointerException("context");
        }
        if (syncConfig == null) {
            throw new NullPointerException("syncConfig");
        } else {
            mDeviceSyncConfig = syncConfig;
        }

        mAllStepIds = syncConfig.connection.getAvailableSyncSteps();
        // Both listeners write into the same tracker, so each device or MMS update publishes a new
        // average for the current step.
        ProgressListener deviceListener = new ProgressListener() {
            @Override
            public void onProgress(float progressLevel) {
                mTracker.progressDevice(progressLevel);
            }
        };
        syncConfig.connection.setProgressListener(deviceListener);

        ProgressListener mmsListener = new ProgressListener() {
            @Override
            public void onProgress(float progressLevel) {
                mTracker.progressMms(progressLevel);
            }
        };

        syncConfig.mmsService.setProgressListener(mmsListener);
    }

    public DeviceSyncConfig getDeviceSyncConfig() {
        return mDeviceSyncConfig;
    }

    public void setPhotosCount(int photosCount) {
        SynchronizationExecutor.sPhotosCount = photosCount;
    }

    public void setLogsCount(int logsCount) {
        SynchronizationExecutor.sLogsCount = logsCount;
    }

    public void setSynchronizationProgressListener(SynchronizationProgressListener listener) {
        mSyncProgressListener = listener;
    }

    public void setStatusListener(SyncStatusListener listener) {
        mSyncStatusListener = listener;
    }

    /**
     * Each publish method does nothing when no progress listener has been set.
     */
    public void publishSyncCompleted() {
        if (mSyncProgressListener != null) {
            mSyncProgressListener.onCompleted();
        }
    }

    public void publishSyncError(SyncException e) {
        if (mSyncProgressListener != null) {
            mSyncProgressListener.onWholeSyncError(e);
        }
    }

    public void publishStepError(SyncException e) {
        if (mSyncProgressListener != null) {
            mSyncProgressListener.onStepError(mCurrentStepId, e);
        }
    }

    public void publishProgress(float progress) {
        if (mSyncProgressListener != null) {
            mSyncProgressListener.onProgress(mCurrentStepId, progress);
        }
    }

    public void publishStepStatus(SyncStepStatus.Code status) {
        if (mSyncProgressListener != null) {
            mSyncProgressListener.onStepStatusChanged(mCurrentStepId, status);
        }
    }

    /**
     * If close is already demanded, this reports SYNC_STOPPED and returns without sleeping and
     * without running the finally block, so the token and connection are left as they are.
     */
    public void start() {
        if (mDeviceSyncConfig.connection.isCloseDemanded()) {
            if (mSyncStatusListener != null) {
                mSyncStatusListener.onStatusChanged(SgSyncCodes.SYNC_STOPPED);
            }
        } else {
            try {
                try {
                    // An interrupt only cuts the pause short, and the sync still goes ahead.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if(mDeviceSyncConfig.isSpecificCoursesUpdate()){
                    performSync(SPECIFIC_COURSES_STEP_IDS);
                } else {
                performSync(mAllStepIds);}
            } catch (StoppedSyncNotification notification) {
                if (mSyncStatusListener != null) {
                    mSyncStatusListener.onStatusChanged(SgSyncCodes.SYNC_STOPPED);
                }
            } catch (SyncException e) {
                if (!mDeviceSyncConfig.connection.isCloseDemanded()) {
                    onSyncFail(e);
                } else if (mSyncStatusListener != null) {
                    mSyncStatusListener.onStatusChanged(SgSyncCodes.SYNC_STOPPED);
                }
            } finally {
                mDeviceSyncConfig.mmsService.clearMmsToken();
                mDeviceSyncConfig.connection.close();
            }
        }

    }

    /**
     * Only raises the connection's close flag. start() reads it before syncing, performSync reads
     * it before each step, and start() reads it again when a SyncException is caught.
     */
    public void stop() {
        mDeviceSyncConfig.connection.demandClose();
    }

    /**
     * Decisions are made in this order: an unregistered id is skipped, a forced id runs, and logs
     * are vetoed by server info. Otherwise the step runs if either the server or the device
     * reports pending data. Example: the favorites step with no server info but device
     * hasPendingFavorites true runs, while the photos id is skipped because it has no registered
     * step.
     */
    private boolean shouldRunStep(int stepId) {
        Log.d(LOG_TAG, "Checking whether to run step " + stepId);

        if (sStepsToRun.indexOfKey(stepId) < 0) {
            Log.w(LOG_TAG, "No step defined for id " + stepId);
            return false;
        }

        if (shouldAlwaysRunStep(stepId)) {
            Log.d(LOG_TAG, "Step detected as MUST be run");
            return true;
        }

        if (shouldNotRunStep(stepId)) {
            Log.d(LOG_TAG, "Step detected as MUST NOT be run");
            return false;
        }

        boolean result = shouldRunStepDueToServer(stepId) || shouldRunStepDueToDevice(stepId);
        if (!result) {
            Log.d(LOG_TAG, "Step will be skipped " + stepId);
        }
        return result;
    }

    private static boolean shouldAlwaysRunStep(int stepId) {
        return stepId == BEGIN_STEP_ID || stepId == MEMBERSHIP_STEP_ID || stepId == DYNAMIC_DATA_STEP_ID || stepId == SINGLE_COURSE_STEP_ID;
    }

    /**
     * The veto needs pending info that says no device logs. With no pending info this returns
     * false, and the static logs count decides instead.
     */
    private boolean shouldNotRunStep(int stepId) {
        PendingSyncInfo pending = getPendingSyncInfo();
        return (stepId == LOGS_STEP_ID) && (pending != null && !pending.isGetDeviceLogs());
    }


    /**
     * Without device info this returns false, so the step runs only if the server check asks for
     * it.
     */
    private boolean shouldRunStepDueToDevice(int stepId) {
        DeviceInfo info = mDeviceSyncConfig.getDeviceInfo();
        if (info == null) {
            Log.w(LOG_TAG, "No device info. Step is marked to run " + stepId);
            return false;
        } else {
            switch (stepId) {
                case FAVORITES_STEP_ID:
                    return info.hasPendingFavorites();
                case ROUNDS_STEP_ID:
                    return info.hasPendingRounds();
                case PREFERENCES_STEP_ID:
                    return info.hasPendingPrefs();
                case PHOTOS_STEP_ID:
                    return sPhotosCount > 0;
                case LOGS_STEP_ID:
                    return sLogsCount > 0;
                default:
                    return false;
            }
        }
    }

    /**
     * Favorites is the only step the server side can trigger, through isCoursesPendingSync.
     */
    private boolean shouldRunStepDueToServer(int stepId) {
        PendingSyncInfo pendingSyncInfo = getPendingSyncInfo();
        if (pendingSyncInfo == null) {
            Log.w(LOG_TAG, "No server pending info. Step is marked to run " + stepId);
            return false;
        }

        if (stepId == FAVORITES_STEP_ID) {
            return pendingSyncInfo.isCoursesPendingSync();
        }
        return false;
    }

    /**
     * Lookup order is the configured info, then the cached one, then an MMS query by device
     * ESN. Only a non-empty result is cached, so an empty or failed query returns null and is
     * repeated on the next call. Without device info there is no ESN to query, and null is
     * returned.
     */
    private PendingSyncInfo getPendingSyncInfo() {

        PendingSyncInfo toReturn;

        toReturn = mDeviceSyncConfig.pendingSyncInfo;

        if (toReturn != null) {
            return toReturn;
        }

        if (mDevicePendingSyncInfo != null) {
            return mDevicePendingSyncInfo;
        }

        if (mDeviceSyncConfig.getDeviceInfo() == null) {
            return null;
        }

        ArrayList<String> esnList = new ArrayList<>();
        esnList.add(mDeviceSyncConfig.getDeviceInfo().getEsn());
        try {
            int customerId = mDeviceSyncConfig.getCustomerId();
            if (customerId == 0) {
                // fall back to the default customer
                customerId = 3964731;
            }
            List<PendingSyncInfo> pendingSyncInfos = getDeviceSyncConfig().mmsService.getPendingSyncInfo(esnList, customerId);
            // Only the first entry is used, since the query asks about a single ESN.
            if (pendingSyncInfos.size() > 0)
                mDevicePendingSyncInfo = pendingSyncInfos.get(0);
            else {
                return null;
            }
        } catch (MmsException e) {
            Timber.tag(LOG_TAG).e(e, "Getting pending sync failed");
            return null;
        }
        return mDevicePendingSyncInfo;
    }

    /**
     * Publishes FAILED for the current step and the whole-sync error, and then stops the MMS
     * transaction with a reason built from the listener's errors. Example: errors [12, 15] give
     * "Fail:[12][15]", while [12, 69] give "Partial:[renew]", dropping the 12. A null or empty
     * list gives "Fail:[-1]".
     */
    private void onSyncFail(SyncException e) {
        publishStepStatus(SyncStepStatus.Code.FAILED);
        publishSyncError(e);

        try {
            StringBuilder reason = new StringBuilder("Fail");
            ArrayList<Integer> errors = null;

            if (mSyncStatusListener != null) {
                errors = mSyncStatusListener.getErrors();
            }

            if (errors != null && errors.size() > 0) {
                reason.append(":");
                for (Integer err : errors) {

                    // Each entry is unboxed for this comparison, so a null entry would throw a
                    // NullPointerException out of onSyncFail.
                    if (err == Errors.MEMBERSHIP_NEED_RENEW) {
                        reason = new StringBuilder("Partial:[renew]");
                        break;
                    }

                    if (err == Errors.MEMBERSHIP_NEED_REGISTER) {
                        reason = new StringBuilder("Partial:[register]");
                        break;
                    }

                    reason.append("[").append(err).append("]");
                }
            } else {
                reason.append(":[-1]");
            }
            stopMmsTransaction(reason.toString());
        } catch (SyncException e1) {
            publishSyncError(e1);
        }
    }

    /**
     * The close flag is checked before each step but not after the last one, so a stop demanded
     * during the final step still leads to completeSynchronization. A SyncException from a step
     * ends the loop at once and skips completion.
     */
    private void performSync(Integer[] stepsIds) throws SyncException, StoppedSyncNotification {

        for (int stepId : stepsIds) {

            if (mDeviceSyncConfig.connection.isCloseDemanded()) {
                throw new StoppedSyncNotification();
            }

            executeAndVisualizeStepStatus(stepId);

        }

        completeSynchronization();
        publishSyncCompleted();
    }

    /**
     * A step that returns false is reported as FAILED, but the sync carries on with the next id.
     * The photos id gets no SUCCEEDED or FAILED status published here.
     */
    private void executeAndVisualizeStepStatus(int stepId) throws SyncException, StoppedSyncNotification {
        mCurrentStepId = stepId;
        if (shouldRunStep(stepId)) {
            // reset publishes progress 0, so mCurrentStepId must already be set for that event to
            // land on this step.
            mTracker.reset();
            publishStepStatus(SyncStepStatus.Code.IN_PROGRESS);
            Step stepToExecute = sStepsToRun.get(mCurrentStepId);

            stepToExecute.setStatusListener(mSyncStatusListener);
            Log.d(LOG_TAG, "Cleaning incoming messages cache");
            // Discards cached incoming messages before the step starts talking to the connection.
            mDeviceSyncConfig.connection.clearIncoming();
            boolean isStepSucceeded = stepToExecute.execute(this);
            if (stepId != PHOTOS_STEP_ID) {
                publishStepStatus(isStepSucceeded ? SyncStepStatus.Code.SUCCEEDED : SyncStepStatus.Code.FAILED);
            }
        } else {
            publishStepStatus(SyncStepStatus.Code.SKIPPED);
        }
    }


    /**
     * Errors [15, 24] give "Partial:[15][24]", and no errors give "Success". The MMS transaction
     * is stopped before the device status is written, so a DEVICE_STATUS_DONE failure surfaces
     * after the stop has already been sent.
     */
    private void completeSynchronization() throws SyncException {
        StringBuilder reason = new StringBuilder("Success");
        if (mSyncStatusListener != null) {
            ArrayList<Integer> errors = mSyncStatusListener.getErrors();
            if (errors != null && errors.size() > 0) {
                reason = new StringBuilder("Partial:");
                for (Integer err : errors) {
                    reason.append("[").append(err).append("]");
                }

            }
        }
        stopMmsTransaction(reason.toString());

        try {
            mDeviceSyncConfig.connection.updateStatus(SYNC_COMPLETE_STATUS);
        } catch (DeviceInteractionException e) {
            throw new SyncException(Errors.DEVICE_STATUS_DONE, e);
        }
    }

    /**
     * Returns without doing anything when no MMS token is open.
     */
    private void stopMmsTransaction(String reasonBase) throws SyncException {
        if (!mDeviceSyncConfig.mmsService.isTokenOpen()) {
            return;
        }
        try {
            String reason = addExtraReasons(reasonBase);
            mDeviceSyncConfig.mmsService.stopMobileTransaction(reason);
        } catch (MmsException e) {
            throw new SyncException(Errors.STOP_TRANSACTION, e);
        }
    }

    /**
     * Appends each extra reason in brackets, adding a colon only when the base does not already
     * end in ']'. Example: "Success" with extras a and b becomes "Success:[a][b]", and
     * "Partial:[15]" becomes "Partial:[15][a][b]". An empty base gives "[a][b]".
     */
    private String addExtraReasons(String reasonBase) {
        String reason = reasonBase;
        if (null == mSyncStatusListener) {
            return reason;
        }
        ArrayList<String> extraReasons = mSyncStatusListener.extraReasons();
        if (extraReasons == null || extraReasons.size() == 0) {
            return reason;
        }

        if (!TextUtils.isEmpty(reason) && reason.length() > 0 && reason.charAt(reason.length() - 1) != ']') {
            reason += ":";
        }

        for (String extra : extraReasons) {
            reason += "[" + extra + "]";
        }

        return reason;
    }

    /**
     * Writes to the static registry, so it affects every executor. The step runs only if its id is
     * in the list passed to performSync.
     */
    public void addStepToRun(int stepId, Step step) {
        sStepsToRun.put(stepId, step);
    }

    /**
     * Keeps the last device and MMS values and publishes their mean on each change. For example,
     * device 0.8 and MMS 0.4 publish 0.6. Only steps that actually run reset these values, so a
     * skipped step leaves the previous values in place.
     */
    private class SyncProgressTracker {
        private float device;
        private float mms;

        public void reset() {
            this.device = 0;
            this.mms = 0;
            calcProgress();
        }

        public void progressDevice(float percent) {
            this.device = percent;
            calcProgress();
        }

        public void progressMms(float percent) {
            this.mms = percent;
            calcProgress();
        }

        private void calcProgress() {
            float result = (device + mms) / 2;
            publishProgress(result);
        }
    }
}
