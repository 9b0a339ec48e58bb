/*
 * Blocking helper that collects the device's bonded classic devices and the BLE devices seen
 * during a fixed LE scan, and returns them as one set. Each private step builds its own
 * BtScannerFactory and checks the compatibility status before it touches the adapter, returning an
 * empty set when the check fails. The whole call blocks for about BLE_SCAN_PERIOD_SECONDS whenever
 * BLE is supported and the scan starts, so it must not run on the main thread.
 */
package com.valrelio.sync.device.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class SynchronousValreLioCompatibleBluetoothDevicesScanner {
    private static final long BLE_SCAN_PERIOD_SECONDS = 5;
    private final Context mContext;

    public SynchronousValreLioCompatibleBluetoothDevicesScanner(final Context context) {
        mContext = context;
    }

    /**
     * The bonded set is read first and then merged into the scanned set, which is the one
     * returned; a device found both ways appears once, because sets drop duplicates.
     */
    public Set<BluetoothDevice> bondedClassicAndScannedLeDevices() {
        Set<BluetoothDevice> classicDevices = bondedClassicBluetoothDevices();
        Set<BluetoothDevice> leDevices = scannedBleDevices();
        leDevices.addAll(classicDevices);
        return leDevices;
    }

    private Set<BluetoothDevice> bondedClassicBluetoothDevices() {
        BtScannerFactory scannerFactory = new BtScannerFactory(mContext);
        // Any status except NO_BLUETOOTH_ON_ANDROID_DEVICE has a non-null adapter, so bonded
        // devices are read even without BLE support.
        if (BtScannerFactory.BluetoothCompatibilityStatus.NO_BLUETOOTH_ON_ANDROID_DEVICE != scannerFactory.getAndroidCompatibilityStatus(mContext)) {
            return scannerFactory.getBluetoothAdapter().getBondedDevices();
        }
        return new HashSet<BluetoothDevice>();
    }

    private Set<BluetoothDevice> scannedBleDevices() {
        BtScannerFactory scannerFactory = new BtScannerFactory(mContext);
        // Only the OK status, meaning the BLE feature is present, runs the LE scan.
        if (BtScannerFactory.BluetoothCompatibilityStatus.OK == scannerFactory.getAndroidCompatibilityStatus(mContext)) {
            BluetoothAdapter bluetoothAdapter = scannerFactory.getBluetoothAdapter();
            // never counted down; only used to wait for the scan period
            final CountDownLatch latch = new CountDownLatch(1);
            // Filled on the Bluetooth callback thread while this one waits
            final Set<BluetoothDevice> bleDevices = Collections.synchronizedSet(new HashSet<BluetoothDevice>());
            BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    device.getName();
                    bleDevices.add(device);
                }
            };
            // If the scan fails to start, there is no wait, and the set comes back empty after
            // stopLeScan.
            boolean isScanStarted = bluetoothAdapter.startLeScan(leScanCallback);
            if(isScanStarted) {
                try {
                    // With the latch never released, this always waits the full 5 seconds, unless
                    // the thread is interrupted.
                    latch.await(BLE_SCAN_PERIOD_SECONDS, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // Restores the interrupt flag so callers can see it; the scan is still
                    // stopped, and whatever was collected so far is returned.
                    Thread.currentThread().interrupt();
                }
            }
            bluetoothAdapter.stopLeScan(leScanCallback);
            return bleDevices;
        }
        return new HashSet<BluetoothDevice>();
    }
}
