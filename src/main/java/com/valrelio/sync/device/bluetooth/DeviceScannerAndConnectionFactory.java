/*
 * Abstract factory that holds the Context and declares the three operations a Bluetooth back end
 * must give: device lookup by MAC, a compatibility status code, and scanner creation.
 */
package com.valrelio.sync.device.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.valrelio.sync.device.scan.Scanner;
import com.valrelio.sync.device.scan.ScannerListener;

public abstract class DeviceScannerAndConnectionFactory {
    private final Context mContext;
    protected Context getContext() { return mContext; }

    public abstract BluetoothDevice getDeviceFromAdapter(final String mac);

    public abstract int getAndroidCompatibilityStatus(final Context context);

    public abstract Scanner createScanner(final ScannerListener listener);

    protected DeviceScannerAndConnectionFactory(final Context context) {
        mContext = context;
    }
}
