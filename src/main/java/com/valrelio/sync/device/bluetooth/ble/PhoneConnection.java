/*
 * Defines the BLE connection for the device tagged "SX500". It supports the verify, membership,
 * rounds and dynamic data sync steps, and all connection, pacing and transfer behaviour comes from
 * BaseBLEConnection.
 */
package com.valrelio.sync.device.bluetooth.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.valrelio.sync.device.SgBtConnection;
import com.valrelio.sync.device.scan.DeviceRecognizer;
import com.valrelio.sync.synchronize.steps.StepIds;

public class PhoneConnection extends BaseBLEConnection{

    public PhoneConnection(Context context, DeviceRecognizer deviceRecognizer,
                           SgBtConnection.OnPrepareCallback onPrepareCallback, BluetoothDevice bluetoothDevice) {
        super(context, deviceRecognizer, onPrepareCallback, bluetoothDevice);
    }

    @Override
    public Integer[] getAvailableSyncSteps() {
        return new Integer[]{
                StepIds.VERIFY,
                StepIds.MEMBERSHIP,
                StepIds.ROUNDS,
                StepIds.DYNAMIC_DATA
        };
    }

    @Override
    public String getDeviceTag() {
        return "SX500";
    }

}
