package com.valrelio.sync.device;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import com.valrelio.sync.device.bluetooth.ble.LinxConnection;
import com.valrelio.sync.device.bluetooth.ble.PhoneConnection;
import com.valrelio.sync.device.bluetooth.classic.TouchConnection;
import com.valrelio.sync.device.scan.DeviceRecognizer;

import java.util.concurrent.CountDownLatch;

/**
 * Utility class to use when you want to create connection to Android BluetoothDevice object
 * You don't have to care which exactly Connection type to use - BLE or Classic Bluetooth
 */
public class SgBtConnectionFactory {

    /**
     * Type is taken only from the device name. BLE types split into phone and Linx connections,
     * and classic types use TouchConnection. An unrecognised name calls onFailed at once on the
     * calling thread and returns null.
     */
    private static SgBtConnection connectAsynchronousInner(final Context context,
                                                           final BluetoothDevice device,
                                                           final String deviceName,
                                                           final SgBtConnection.OnPrepareCallback callback) {
        final DeviceRecognizer deviceRecognizer = DeviceRecognizer.parse(deviceName);
        SgBtConnection connection;
        if (deviceRecognizer.type.isBleSync()) {
            if (deviceRecognizer.type.isPhoneConnection()) {
                connection = new PhoneConnection(context, deviceRecognizer, callback, device);
            } else {
                connection = new LinxConnection(context, deviceRecognizer, callback, device);
            }
        } else if (deviceRecognizer.type.isClassicBtSync()) {
            connection = new TouchConnection(context, deviceRecognizer, callback, device);
        } else {
            callback.onFailed();
            connection = null;
        }
        return connection;
    }

    /**
     * Creates connection to device and invokes OnPrepareCallback.onReady() func when connection is ready to use
     *
     * @param deviceName is used to identify the device type
     */
    public static SgBtConnection connectAsynchronous(final Context context,
                                                     final BluetoothDevice device,
                                                     final String deviceName,
                                                     final SgBtConnection.OnPrepareCallback callback) {
        // Handler() binds to the calling thread's Looper, so this must be called from a Looper
        // thread. Ready and failed callbacks are then posted back to that thread.
        final Handler handler = new Handler();
        callback.setHandler(handler);
        return connectAsynchronousInner(context, device, deviceName, callback);
    }

    /**
     * Creates connection to device. Works synchronously, so there is no callback to interact with user.
     *
     * @param deviceName is used to identify the device type
     */
    public static SgBtConnection connectSynchronous(final Context context,
                                                    final BluetoothDevice device,
                                                    final String deviceName) {
        // Blocks the caller until onReady or onFailed. The connection's 25000 ms watchdog, plus up
        // to 5000 ms before onReady, bounds the wait for recognised types. No handler is set, so
        // callbacks run on whichever thread reports readiness. countDown/await makes the write to
        // toReturn visible here.
        final CountDownLatch doneSignal = new CountDownLatch(1);
        final SgBtConnection[] toReturn = new SgBtConnection[1];
        new Thread(new Runnable() {
            @Override
            public void run() {
                final SgBtConnection.OnPrepareCallback onPrepareCallback = new SgBtConnection.OnPrepareCallback() {
                    @Override
                    public void onReady(SgBtConnection sgBtConnection) {
                        // background thread here!
                        toReturn[0] = sgBtConnection;
                        doneSignal.countDown();
                    }

                    @Override
                    public void onFailed() {
                        // background thread here!
                        toReturn[0] = null;
                        doneSignal.countDown();
                    }
                };
                connectAsynchronousInner(context, device, deviceName, onPrepareCallback);
            }
        }).start();
        try {
            // If interrupted, this returns whatever result has been set by then, possibly null.
            doneSignal.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
        return toReturn[0];
    }

}
