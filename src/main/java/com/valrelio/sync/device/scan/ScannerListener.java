/*
 * Receives each device that a Scanner lets through its name check, together with that scanner and
 * the RSSI.
 */
package com.valrelio.sync.device.scan;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;

public interface ScannerListener {

    void onFoundDevice(@NonNull Scanner scanner,
                       @NonNull BluetoothDevice device,
                       @NonNull String name,
                       int rssi);

}
