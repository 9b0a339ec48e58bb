/*
 * Runs one device synchronization at a time and turns the executor's step events into per-device
 * status and an overall progress fraction. doSync loads the connection's step ids into mSyncSteps
 * and registers a DeviceStatus for the Bluetooth device. It then starts a SynchronizationExecutor
 * wired to the inner listener. That listener reads mSyncSteps and mCurrentSyncDevice, which each
 * doSync replaces, so both must be set before the executor reports anything. Step and completion
 * events are written to the status store first and only then forwarded to the listener group, so
 * observers see the updated status when they are notified.
 */
package com.valrelio.sync.service;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import com.valrelio.sync.device.SgBtConnection;
import com.valrelio.sync.service.status.DeviceStatus;
import com.valrelio.sync.service.status.DeviceStatusEnum;
import com.valrelio.sync.service.status.SyncProgressListenersGroupImpl;
import com.valrelio.sync.service.status.SyncStatusesByDeviceImpl;
import com.valrelio.sync.service.status.SyncStepStatus;
import com.valrelio.sync.synchronize.SyncException;
import com.valrelio.sync.synchronize.SynchronizationExecutor;
import com.valrelio.sync.synchronize.SynchronizationProgressListener;
import com.valrelio.sync.utils.AwakeKeeper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import timber.log.Timber;

public class SyncManager {

    private final static String TAG = SyncManager.class.getSimpleName();
    private final SyncProgressListenersGroupImpl mSyncStateListenersGroupImpl;
    private final Context mContext;
    private final SyncStatusesByDeviceImpl mSyncStatusesByDeviceImpl;
    private DeviceStatus mCurrentSyncDevice;
    /**
     * Overall progress as a fraction of all steps; each step in mSyncSteps carries an equal share
     * of 1 / size.
     */
    private float mPercent;
    /**
     * Step ids in run order; an id's index decides where its share lies in the overall fraction,
     * and ids absent here are ignored by the listener.
     */
    private final List<Integer> mSyncSteps = new ArrayList<>();
    private SynchronizationExecutor mSynchronizationExecutor;
    private final SynchronizationProgressListener mSyncProgressListener = new SynchronizationProgressListener() {



        @Override
        public void onStarted() {
            mSyncStateListenersGroupImpl.onStarted();
        }

        @Override
        public void onProgress(int stepId, float stepPercent) {
            // Ignoring unknown ids also keeps indexOf from returning -1 below, which would give a
            // negative percent.
            if (needIgnoreStep(stepId))
                return;

            Timber.tag(TAG).v("step percent = %s", stepPercent);
            // Steps before this one count in full and the current one by its own fraction: with 4
            // steps, index 2 at stepPercent 0.5 gives 0.25 * 2 + 0.5 / 4 = 0.625.
            int index = mSyncSteps.indexOf(stepId);
            mPercent = (1f / mSyncSteps.size()) * index;
            mPercent += stepPercent / mSyncSteps.size();

            mCurrentSyncDevice.steps.get(stepId).mCode = SyncStepStatus.Code.IN_PROGRESS;
            mCurrentSyncDevice.percent = mPercent;
            Timber.tag(TAG).v("overall percent = %s", mCurrentSyncDevice.percent);
            mSyncStatusesByDeviceImpl.updateStatus(mCurrentSyncDevice);
            mSyncStateListenersGroupImpl.onProgress(stepId, stepPercent, mCurrentSyncDevice.percent);
        }

        @Override
        public void onStepStatusChanged(int stepId, SyncStepStatus.Code code) {
            if (needIgnoreStep(stepId))
                return;

            // A finished or skipped step sets the overall fraction to the end of its share, e.g.
            // index 2 of 4 gives 0.25 * 3 = 0.75; other codes leave the fraction unchanged.
            if (code == SyncStepStatus.Code.SUCCEEDED || code == SyncStepStatus.Code.SKIPPED) {
                int index = mSyncSteps.indexOf(stepId);
                mPercent = (1f / mSyncSteps.size()) * (index + 1); // add entire step percent
                mCurrentSyncDevice.percent = mPercent;
            }

            SyncStepStatus ss = mCurrentSyncDevice.steps.get(stepId);
            Log.v(TAG, "onStepStatusChanged stepId: " + stepId);
            ss.mCode = code;
            mSyncStatusesByDeviceImpl.updateStatus(mCurrentSyncDevice);
            mSyncStateListenersGroupImpl.onStepStatusChanged(stepId, code);
        }

        @Override
        public void onStepError(int stepId, SyncException ex) {
            if (needIgnoreStep(stepId))
                return;

            // Only the step is marked failed here; the device status itself stays as it is until
            // onWholeSyncError or onCompleted sets it.
            SyncStepStatus ss = mCurrentSyncDevice.steps.get(stepId);
            ss.mCode = SyncStepStatus.Code.FAILED;
            ss.messageCode = ex.messageCode;
            mSyncStatusesByDeviceImpl.updateStatus(mCurrentSyncDevice);
            mSyncStateListenersGroupImpl.onStepError(stepId, ex);
        }

        @Override
        public void onWholeSyncError(SyncException ex) {
            // Ends the device's run: end time, error message code and ERROR status are stored
            // before the listeners hear of it.
            mCurrentSyncDevice.endSync = new Date();
            mCurrentSyncDevice.messageCode = ex.messageCode;
            mCurrentSyncDevice.status = DeviceStatusEnum.ERROR;
            mSyncStatusesByDeviceImpl.updateStatus(mCurrentSyncDevice);
            mSyncStateListenersGroupImpl.onWholeSyncError(ex);
        }

        @Override
        public void onStopped() {
            mSyncStateListenersGroupImpl.onStopped();
        }

        @Override
        public void onCompleted() {
            // Marks the run finished with SUCCESS; step codes are left as the step events set
            // them.
            mCurrentSyncDevice.endSync = new Date();
            mCurrentSyncDevice.status = DeviceStatusEnum.SUCCESS;
            mSyncStatusesByDeviceImpl.updateStatus(mCurrentSyncDevice);
            mSyncStateListenersGroupImpl.onCompleted();
        }

        // True for step ids that the connection did not list in mSyncSteps; every step-level
        // callback returns early for them.
        private boolean needIgnoreStep(int stepId ) {
            return !mSyncSteps.contains(stepId);
        }

    };

    public SyncManager(Context ctx) {
        mContext = ctx;
        mSyncStatusesByDeviceImpl = new SyncStatusesByDeviceImpl();
        mSyncStateListenersGroupImpl = new SyncProgressListenersGroupImpl();

    }

    public SyncProgressListenersGroupImpl getSyncStateListenersGroupImpl() {
        return mSyncStateListenersGroupImpl;
    }

    public SyncStatusesByDeviceImpl getSyncStatusesByDeviceImpl() {
        return mSyncStatusesByDeviceImpl;
    }

    /**
     * Returns true once the executor has been started, and false when setup threw, in which case
     * the failure has already been reported as a whole-sync error with code 1.
     */
    public boolean doSync(DeviceSyncConfig config) {
        // The cast sits outside the try, so a connection that is not an SgBtConnection throws to
        // the caller instead of being reported to listeners.
        SgBtConnection connection = (SgBtConnection) config.connection;
        Log.v(TAG, "Start Sync: " + connection.getBluetoothDevice().getName());


        // The partial wake lock is held only while doSync runs and is released in finally on both
        // the success and the failure path.
        AwakeKeeper awakeKeeper = new AwakeKeeper(mContext, PowerManager.PARTIAL_WAKE_LOCK);
        awakeKeeper.acquire();
        try {

            // Cleared first because the list is shared with the listener and must hold only this
            // device's steps.
            mSyncSteps.clear();
            mSyncSteps.addAll(Arrays.asList(config.connection.getAvailableSyncSteps()));
            StringBuilder stepsSB = new StringBuilder();
            for (Integer step : mSyncSteps) {
                stepsSB.append(step);
                stepsSB.append(",");
            }
            Log.v(TAG, "Sync Steps: " + stepsSB);
            // The returned DeviceStatus is the object that the listener mutates and hands back to
            // updateStatus on every event.
            mCurrentSyncDevice = mSyncStatusesByDeviceImpl.addDevice(connection.getBluetoothDevice(), mSyncSteps);
            mCurrentSyncDevice.startSync = new Date();
            mCurrentSyncDevice.message = "";
            mCurrentSyncDevice.status = DeviceStatusEnum.SYNC;

            mSyncStatusesByDeviceImpl.updateStatus(mCurrentSyncDevice);

            // Built once this device's status exists, so that a failure here is reported for it
            mSynchronizationExecutor = new SynchronizationExecutor(mContext, config);
            mSynchronizationExecutor.setSynchronizationProgressListener(mSyncProgressListener);
            mSynchronizationExecutor.start();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            mSyncProgressListener.onWholeSyncError(new SyncException(1, e));
        } finally {
            awakeKeeper.release();
        }
        return false;
    }

    /**
     * Does nothing before the first doSync, since no executor exists yet.
     */
    public void stopSync() {
        if (mSynchronizationExecutor != null)
            mSynchronizationExecutor.stop();
    }

    /**
     * Null until the first doSync; afterwards it is the status of the most recent device, even
     * after that run has ended.
     */
    public DeviceStatus getCurrentDeviceStatus() {
        return mCurrentSyncDevice;
    }
}
