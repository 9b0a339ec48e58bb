/*
 * Passes polling log messages to a subclass on the thread that created the listener. logInfo and
 * logError can be called from any thread, and each posts the matching abstract callback through a
 * Handler.
 */
package com.valrelio.sync.service;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;

public abstract class PollingProgressListener {

    /**
     * The no-argument Handler binds to the Looper of the creating thread, so the listener must be
     * constructed on a thread that has one.
     */
    private final Handler mHandler = new Handler();

    protected PollingProgressListener() {
    }

    public void logInfo(final String message) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onLogInfo(message);
            }
        });
    }

    public void logError(final BluetoothDevice device, final Exception ex) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onLogError(device, ex);
            }
        });
    }

    public abstract void onLogInfo(String message);

    public abstract void onLogError(BluetoothDevice device, Exception ex);
}
