/*
 * Base for device scanners. A subclass implements start and stop and hands each result to
 * publishDevice. publishDevice forwards the result to the listener only when the subclass's
 * isValreLioDevice accepts the name.
 */
package com.valrelio.sync.device.scan;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;

public abstract class Scanner {

    /**
     * Always true, so every scan result must pass isValreLioDevice before the listener sees it.
     */
    private static final boolean FILTER_SKY_GOLF_ONLY = true;

    private final ScannerListener mScannerListener;

    protected Scanner(@NonNull ScannerListener scannerListener) {
        mScannerListener = scannerListener;
    }

    /**
     * Decides from the name alone; a false return drops the result without any callback.
     */
    protected abstract boolean isValreLioDevice(@NonNull String name);

    protected void publishDevice(BluetoothDevice device,
                                 @NonNull String name,
                                 int rssi) {
        if (!FILTER_SKY_GOLF_ONLY || isValreLioDevice(name)) {
            mScannerListener.onFoundDevice(this, device, name, rssi);
        }
    }

    public abstract void start();

    public abstract void stop();

}
