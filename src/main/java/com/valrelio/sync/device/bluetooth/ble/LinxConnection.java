/*
 * Defines the BLE connection for the device tagged "CGT1.0". It supports the verify, membership,
 * rounds and favorites sync steps, in that order, and all connection and transfer behaviour comes
 * from BaseBLEConnection.
 */
package com.valrelio.sync.device.bluetooth.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.valrelio.sync.device.SgBtConnection;
import com.valrelio.sync.device.scan.DeviceRecognizer;
import com.valrelio.sync.synchronize.steps.StepIds;

public class LinxConnection extends BaseBLEConnection{

    public LinxConnection(
            Context context,
            DeviceRecognizer deviceRecognizer,
            SgBtConnection.OnPrepareCallback onPrepareCallback,
            BluetoothDevice bluetoothDevice) {
        super(context, deviceRecognizer, onPrepareCallback, bluetoothDevice);
    }

    @Override
    public Integer[] getAvailableSyncSteps() {
        return new Integer[]{
            StepIds.VERIFY,
            StepIds.MEMBERSHIP,
            StepIds.ROUNDS,
            StepIds.FAVORITES
        };
    }

    @Override
    public String getDeviceTag() {
        return "CGT1.0";
    }
}
