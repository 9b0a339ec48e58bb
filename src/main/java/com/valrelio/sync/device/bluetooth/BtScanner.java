/*
 * Base scanner that listens for Bluetooth UUID broadcasts and checks each device's advertised
 * service UUIDs against a rule set by the subclass. A device reaches publishValreLioDevices in two
 * ways: directly from publishDevice, using the UUIDs the device has cached, and later through the
 * ACTION_UUID broadcast, once fetchUuidsWithSdp has finished. start and stop register and
 * unregister the receiver, so they should be called in pairs.
 */
package com.valrelio.sync.device.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.ParcelUuid;
import android.os.Parcelable;

import com.valrelio.sync.device.scan.Scanner;
import com.valrelio.sync.device.scan.ScannerListener;
import com.valrelio.sync.utils.SimpleBroadcastReceiver;

import java.util.UUID;

public abstract class BtScanner extends Scanner {
    private final ServiceDiscoverBroadcastReceiver mServiceDiscoverBroadcastReceiver;

    /**
     * Handles ACTION_UUID broadcasts, which bring the device and its UUIDs as intent extras.
     */
    private class ServiceDiscoverBroadcastReceiver extends SimpleBroadcastReceiver {
        public ServiceDiscoverBroadcastReceiver(Context context) {
            super(context, BluetoothDevice.ACTION_UUID);
        }

        @Override
        protected void onReceive(Intent intent) {
            final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            final Parcelable[] uuids = intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID);
            publishValreLioDevices(device.getAddress(), uuids);
        }
    }

    /**
     * Subclasses decide which service UUIDs count as ValreLio services.
     */
    protected abstract boolean isValreLioService(UUID serviceUuid);

    protected BtScanner(final Context context, final ScannerListener listener) {
        super(listener);
        mServiceDiscoverBroadcastReceiver = new ServiceDiscoverBroadcastReceiver(context);
    }

    @Override
    public void start() {
        mServiceDiscoverBroadcastReceiver.register();
    }

    @Override
    public void stop() {
        mServiceDiscoverBroadcastReceiver.unregister();
    }

    /**
     * Passes the device up first, then checks its cached UUIDs and asks for a fresh SDP query,
     * whose answer arrives through the receiver. This step is skipped below API 15.
     */
    @Override
    protected void publishDevice(BluetoothDevice device, String name, int rssi) {
        super.publishDevice(device, name, rssi);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            publishValreLioDevices(device.getAddress(), device.getUuids());
            device.fetchUuidsWithSdp();
        }
    }


    /**
     * Generic so that both the Parcelable[] from the intent and the ParcelUuid[] from getUuids
     * fit. Each entry is cast to ParcelUuid, and the loop stops at the first UUID the subclass
     * accepts. A null array, which a device with no cached UUIDs can give, ends the method at
     * once.
     */
    private <Type> void publishValreLioDevices(String address, Type[] uuids) {
        if (uuids == null) {
            return;
        }
        for (Type uuid : uuids) {
            if (isValreLioService(((ParcelUuid) uuid).getUuid())) {
                return;
            }
        }
    }
}
