/*
 * Keeps a GATT link to one chosen Bluetooth device and reopens it after it drops. connect(device)
 * stores the device and opens the link; the callback moves the shared state to CONNECTED or
 * DISCONNECTED; a timer started at construction calls reconnect every 3000 ms, and reconnect acts
 * only in the DISCONNECTED state. disconnect sets DISABLED, so later callbacks are ignored and the
 * timer does nothing until connect is called again.
 */
package com.valrelio.sgcompanion.ancsService;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;

import com.valrelio.devices.bluetooth.BluetoothDiagnostic;

import java.util.Timer;
import java.util.TimerTask;

import timber.log.Timber;

public class PeripheralConnection {
    /**
     * Used both as the first delay and as the period, so the first check runs 3 s after
     * construction.
     */
    private static final long PERIOD_RECONNECT = 3000; // milliseconds

    /**
     * DISABLED is the state at construction and after disconnect; in this state callbacks are
     * ignored and the timer does not reconnect.
     */
    private static final int STATE_DISABLED      = 0;
    private static final int STATE_CONNECTED     = 1;
    private static final int STATE_CONNECTING    = 2;
    private static final int STATE_DISCONNECTED  = 3;

    /**
     * Its own thread calls reconnect, which is why connect, disconnect and reconnect are
     * synchronized on this object.
     */
    private final Timer mTimer = new Timer();
    private BluetoothDevice mDevice;
    private BluetoothGatt mConnection;
    private int mState;
    private final Context mContext;

    private final BluetoothGattCallback mPeripheralCallback =
            new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    super.onConnectionStateChange(gatt, status, newState);
                    Timber.d("onConnectionStateChange. Status: %s, New state: %s", BluetoothDiagnostic.printGattStatus(status), BluetoothDiagnostic.printConnectionState(newState));
                    if (mState == STATE_DISABLED)
                        return;

                    if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        mState = STATE_DISCONNECTED;
                        // The closed handle is cleared so that disconnect() does not touch it
                        // again; a link the timer opened meanwhile is kept.
                        gatt.close();
                        if (mConnection == gatt)
                            mConnection = null;
                        CompanionDigest.Ancs.updatePeripheral("Disconnected");
                    }

                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        mState = STATE_CONNECTED;
                        CompanionDigest.Ancs.updatePeripheral("Connected");
                    }
                }
            };

    PeripheralConnection(Context context) {
        mState = STATE_DISABLED;
        mContext = context;
        // Fixed-rate scheduling runs the check every period no matter how long earlier runs took.
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                reconnect();
            }
        }, PERIOD_RECONNECT, PERIOD_RECONNECT);
    }

    /**
     * The device must be non-null, because connect calls connectGatt on it; reconnect relies on
     * this device having been set by an earlier call.
     */
    void connect(BluetoothDevice device) {
        mDevice = device;
        connect();
    }

    private synchronized void connect() {
        mState = STATE_CONNECTING;
        Timber.d("Connecting to %s", BluetoothDiagnostic.printDevice(mDevice));
        CompanionDigest.Ancs.updatePeripheral("Connecting");
        // The link is opened with autoConnect true; TRANSPORT_LE forces a low-energy link on
        // Android M and later, while older platforms use the call without a transport argument.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            mConnection = mDevice.connectGatt(mContext, true, mPeripheralCallback, BluetoothDevice.TRANSPORT_LE);
        else
            mConnection = mDevice.connectGatt(mContext, true, mPeripheralCallback);
    }

    synchronized void disconnect() {
        // The state is set before disconnecting so the resulting callback returns early; the
        // handle is closed here for that reason.
        mState = STATE_DISABLED;
        Timber.tag("PeripheralConnection").d("Disconnect called");
        if (mConnection == null) {
            return;
        }
        mConnection.disconnect();
        mConnection.close();
        mConnection = null;
    }

    private synchronized void reconnect() {
        // CONNECTING, CONNECTED and DISABLED all skip the reconnect, so one attempt is not stacked
        // on top of another.
        if (mState != STATE_DISCONNECTED)
            return;
        connect();
    }
}
