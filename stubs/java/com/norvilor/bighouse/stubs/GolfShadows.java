/*
 * Stand-in glue for the golf device stand-ins (GolfDevice): Robolectric Bluetooth shadows.
 */
package com.norvilor.bighouse.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothManager;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in glue for the golf devices (GolfDevice): Robolectric Bluetooth shadows, extending the
 * stock ones, through which the phone finds, bonds and connects the stand-ins in range. Other
 * devices get the stock behaviour. Use all of them:
 * {@code @Config(shadows = {GolfShadows.Adapter.class, GolfShadows.Manager.class,
 * GolfShadows.Device.class, GolfShadows.Socket.class, GolfShadows.Gatt.class})}
 */
public final class GolfShadows {
    public static final Class<?>[] SHADOWS = {Adapter.class, Manager.class, Device.class, Socket.class, Gatt.class};

    private static final short RSSI = -60;

    static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    /** Discovery reports the stand-ins (ACTION_FOUND), an LE scan the BLE ones; bonded ones are listed. */
    @Implements(BluetoothAdapter.class)
    public static class Adapter extends ShadowBluetoothAdapter {
        @Implementation
        protected boolean startDiscovery() {
            // The stock shadow's result is dropped and true is returned, with every ACTION_FOUND
            // sent before returning and a fixed RSSI, whereas Android returns false when the
            // adapter is off and reports found devices asynchronously while discovery runs.
            super.startDiscovery();
            for (GolfDevice d : GolfDevice.all()) {
                broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d.device)
                        .putExtra(BluetoothDevice.EXTRA_NAME, d.name).putExtra(BluetoothDevice.EXTRA_RSSI, RSSI));
            }
            return true;
        }

        @Implementation
        protected boolean startLeScan(UUID[] serviceUuids, BluetoothAdapter.LeScanCallback callback) {
            final boolean started = super.startLeScan(serviceUuids, callback);
            for (GolfDevice d : GolfDevice.all()) {
                if (started && d.ble) {
                    final byte[] name = d.name.getBytes();
                    final byte[] record = new byte[name.length + 2];
                    record[0] = (byte) (name.length + 1);
                    record[1] = 0x09; // complete local name
                    System.arraycopy(name, 0, record, 2, name.length);
                    // The callback runs synchronously inside startLeScan with a record holding
                    // only the complete local name field, whereas Android delivers scan results
                    // later with the full advertisement.
                    callback.onLeScan(d.device, RSSI, record);
                }
            }
            return started;
        }

        @Implementation
        protected Set<BluetoothDevice> getBondedDevices() {
            final Set<BluetoothDevice> devices = new HashSet<>(super.getBondedDevices());
            for (GolfDevice d : GolfDevice.all()) {
                if (d.bonded()) devices.add(d.device);
            }
            return devices;
        }
    }

    /** getConnectedDevices(GATT) lists the stand-ins in range that are bonded or linked. */
    @Implements(BluetoothManager.class)
    public static class Manager extends ShadowBluetoothManager {
        @Implementation
        protected List<BluetoothDevice> getDevicesMatchingConnectionStates(int profile, int[] states) {
            final List<BluetoothDevice> devices = new ArrayList<>(super.getDevicesMatchingConnectionStates(profile, states));
            for (int state : states == null ? new int[0] : states) {
                if (profile != BluetoothProfile.GATT || state != BluetoothProfile.STATE_CONNECTED) continue;
                for (GolfDevice d : GolfDevice.all()) {
                    if (d.bonded() || d.isConnected()) devices.add(d.device);
                }
            }
            return devices;
        }
    }

    /** Bonding a stand-in broadcasts its bond states; each RFCOMM socket to it is a new one. */
    @Implements(BluetoothDevice.class)
    public static class Device extends ShadowBluetoothDevice {
        @RealObject
        private BluetoothDevice mReal;

        @Implementation
        protected boolean createBond() {
            if (GolfDevice.find(mReal.getAddress()) == null) return super.createBond();
            if (getBondState() != BluetoothDevice.BOND_NONE) return false;
            // Both bond broadcasts go out before createBond returns, with no check that Bluetooth
            // is on, whereas Android bonds asynchronously and returns false when Bluetooth is off.
            bond(BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE);
            bond(BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_BONDING);
            return true;
        }

        @Implementation
        protected boolean removeBond() {
            if (GolfDevice.find(mReal.getAddress()) == null) return super.removeBond();
            if (getBondState() != BluetoothDevice.BOND_BONDED) return false;
            bond(BluetoothDevice.BOND_NONE, BluetoothDevice.BOND_BONDED);
            return true;
        }

        private void bond(int state, int previous) {
            setBondState(state);
            broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, mReal)
                    .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state).putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous));
        }

        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            if (GolfDevice.find(mReal.getAddress()) == null) return super.createRfcommSocketToServiceRecord(uuid);
            final BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            final Socket shadow = Shadow.extract(socket);
            shadow.mDevice = mReal;
            shadow.mUuid = uuid;
            return socket;
        }
    }

    /**
     * RFCOMM to the classic stand-in, refused while the phone's Bluetooth is off; after close() its
     * input stream fails, as a real one does.
     */
    @Implements(BluetoothSocket.class)
    public static class Socket extends ShadowBluetoothSocket {
        private BluetoothDevice mDevice;
        private UUID mUuid;
        private volatile boolean mClosed;
        private GolfDevice.Link mLink;
        private InputStream mIn;

        @Implementation
        protected void connect() throws IOException {
            super.connect();
            final GolfDevice d = mDevice == null ? null : GolfDevice.find(mDevice.getAddress());
            if (d == null || d.ble || !GolfDevice.SPP.equals(mUuid) || !BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                throw new IOException("read failed, socket might closed or timeout");
            }
            mLink = d.classicLink(getOutputStreamSink(), getInputStreamFeeder(), super.getInputStream());
        }

        @Implementation
        protected synchronized InputStream getInputStream() {
            // Only available() fails after close(); read() is passed through unchecked, whereas
            // reads on a closed Android Bluetooth socket throw IOException.
            if (mIn == null) mIn = new FilterInputStream(super.getInputStream()) {
                @Override
                public int available() throws IOException {
                    if (mClosed) throw new IOException("socket closed");
                    return super.available();
                }
            };
            return mIn;
        }

        @Implementation
        protected void close() throws IOException {
            super.close();
            mClosed = true;
            if (mLink != null) mLink.end();
        }
    }

    /** Hands the phone's TX writes to the stand-in's link; close or disconnect ends it. */
    @Implements(BluetoothGatt.class)
    public static class Gatt extends ShadowBluetoothGatt {
        GolfDevice.GattLink link;

        @Implementation
        protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
            final boolean written = super.writeCharacteristic(characteristic);
            if (written && link != null && GolfDevice.TX.equals(characteristic.getUuid())) {
                link.fromPhone.add(characteristic.getValue().clone());
            }
            return written;
        }

        @Implementation
        protected void disconnect() {
            super.disconnect();
            if (link != null) link.end();
        }

        @Implementation
        protected void close() {
            super.close();
            if (link != null) link.end();
        }
    }
}
