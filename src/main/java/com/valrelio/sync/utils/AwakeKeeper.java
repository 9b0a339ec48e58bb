/*
 * Keeps the device awake with an Android wake lock of the type given at construction, taken by
 * acquire and dropped by release. Exceptions from either call are logged as warnings and not
 * rethrown.
 */
package com.valrelio.sync.utils;

import android.content.Context;
import android.os.PowerManager;

import java.util.logging.Logger;

public class AwakeKeeper {
    private final Context mContext;
    private PowerManager.WakeLock mLock = null;
    private final int mWakeLockType;


    public AwakeKeeper(Context context, int wakeLockType) {
        mContext = context;
        mWakeLockType = wakeLockType;
    }

    /**
     * Each call creates a new lock and replaces the mLock reference; when no power service is
     * returned, mLock keeps its earlier value.
     */
    public void acquire() {
        try {
            PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            if (powerManager == null) {
                return;
            }

            mLock = powerManager.newWakeLock(mWakeLockType, "sx500:SyncLockTag");
            mLock.acquire();
        } catch (Exception exception) {
            Logger.getLogger("AwakeKeeper").warning("acquire Exception: " + exception.getMessage());
        }
    }

    /**
     * Does nothing until an acquire has stored a lock.
     */
    public void release() {
        try {
            if (mLock != null) {
                mLock.release();
            }
        } catch (Exception exception) {
            Logger.getLogger("AwakeKeeper").warning("release Exception: " + exception.getMessage());
        }
    }
}
