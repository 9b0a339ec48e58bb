/*
 * Android service that owns one SyncManager and one Poller and hands itself to bound clients as
 * the SyncInterface. The first start command builds the MmsService from the intent's URI extra. It
 * also builds a Poller whose runner turns each connection and pending-info pair into a
 * DeviceSyncConfig for SyncManager.doSync. ensurePollingRunning then runs the poller on a
 * background thread, with mLock and mPollingRunning keeping at most one such thread alive. Current
 * status, statuses by device and the listener group are all served from the SyncManager.
 */
package com.valrelio.sync.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.valrelio.sync.device.SgBtConnection;
import com.valrelio.sync.mms.MmsService;
import com.valrelio.sync.mms.parsing.PendingSyncInfo;
import com.valrelio.sync.service.status.DeviceStatus;
import com.valrelio.sync.service.status.SyncStateListenersGroup;
import com.valrelio.sync.service.status.SyncStatusesByDevice;
import com.valrelio.sync.synchronize.StoppedSyncNotification;
import com.valrelio.sync.synchronize.SyncException;

public class SyncService extends Service implements SyncInterface {
    private final IBinder mBinder = new LocalBinder();
    private MmsService mMmsService;
    private final Object mLock = new Object();
    /**
     * Set under mLock while a polling thread is alive; that thread clears it once go() ends.
     */
    private boolean mPollingRunning;

    public class LocalBinder extends Binder {
        /**
         * Hands back the service object itself, so this binder only serves callers in the same
         * process.
         */
        SyncInterface getSyncInterface() {
            return SyncService.this;
        }
    }
    private SyncManager mSyncManager;
    private Poller mPoller;

    @Override
    public void onCreate() {
        Log.v("SyncService", "onCreate");
        mSyncManager = new SyncManager(this);

    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v("SyncService", "Received start id " + startId + ": " + intent);

        // Only the first start command's URI is used; later intents are not read for it.
        if (mMmsService == null)
            mMmsService = new MmsService(intent.getParcelableExtra(MMS_URI_EXTRA));

        // The poller and its runner are built once, on the first start, so every later method that
        // touches mPoller needs startService to have been called before.
        if (mPoller == null) {
            mPoller = new Poller(this, mMmsService, new SynchronizationRunner() {
                @Override
                public void runSynchronization(SgBtConnection connection, PendingSyncInfo info) {
                    try {
                        DeviceSyncConfig config = new DeviceSyncConfig.Builder()
                                .connection(connection)
                                .mmsService(mMmsService)
                                .pendingSyncInfo(info)
                                .build();

                        mSyncManager.doSync(config);

                    } catch (Exception e) {
                        // Builder or doSync failures are sent straight to the listener group, so
                        // unlike doSync's own error path they do not change any DeviceStatus.
                        mSyncManager.getSyncStateListenersGroupImpl().onWholeSyncError(
                                new SyncException(1)
                        );
                    }
                }
            });
        }

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service on
        // its own.
        return START_NOT_STICKY;
    }

    public interface SynchronizationRunner {
        void runSynchronization(SgBtConnection connection, PendingSyncInfo info);
    }

    @Override
    public void onDestroy() {
        Log.v("SyncService", "onDestroy");
        if (mPoller != null)
            mPoller.setStopped(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean ensurePollingRunning() {
        // Binding alone does not create the MmsService; a start command must have been delivered
        // first.
        if (mMmsService == null)
            throw new IllegalStateException("mMmsService == null");

        // Check and set happen in one locked block so two concurrent callers cannot both start a
        // thread; the later caller gets false.
        synchronized (mLock) {
            if (mPollingRunning)
                return false;
            mPollingRunning = true;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Listeners get onStarted before polling begins and onStopped after it ends,
                // whether go() returned normally or with StoppedSyncNotification.
                mSyncManager.getSyncStateListenersGroupImpl().onStarted();
                try {
                    mPoller.go();
                } catch (StoppedSyncNotification e) {
                    e.printStackTrace();
                }

                // The flag is cleared before onStopped, so a listener reacting to onStopped can
                // start polling again.
                synchronized (mLock) {
                    mPollingRunning = false;
                }
                mSyncManager.getSyncStateListenersGroupImpl().onStopped();
            }
        }).start();
        return true;
    }

    @Override
    public DeviceStatus getDeviceStatus() {
        return mSyncManager.getCurrentDeviceStatus();
    }

    @Override
    public SyncStatusesByDevice getStatusesByDevice() {
        return mSyncManager.getSyncStatusesByDeviceImpl();
    }

    @Override
    public SyncStateListenersGroup getSyncStateListenersGroup() {
        return mSyncManager.getSyncStateListenersGroupImpl();
    }

    @Override
    public void setCustomerId(int customerId) {
        // Zero and negative ids are rejected before they reach the poller.
        if (customerId <= 0)
            throw new IllegalArgumentException("customerId <= 0");

        mPoller.setCustomerId(customerId);
    }

    @Override
    public void setPollingProgressPublisher(PollingProgressListener l) {
        mPoller.setProgressPublisher(l);
    }

    @Override
    public void removePollingProgressPublisher() {
        mPoller.setProgressPublisher(null);
    }

    @Override
    public void stop() {
        // Only flags the poller; the polling thread's cleanup and onStopped happen when go() ends.
        mPoller.setStopped(true);
    }
}
