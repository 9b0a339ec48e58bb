/*
 * Stand-in for the LX5 watch (hardware), the ANCS consumer CompanionService forwards the phone's
 * notifications to. It plays the watch through Robolectric's GATT shadows: it answers the phone's
 * GATT link (PeripheralConnection), connects to the phone's GATT server (AncsServer), subscribes,
 * writes control-point commands and keeps the values it is sent. Tests need
 * @Config(shadows = WatchStub.ServerShadow.class).
 */
package com.norvilor.bighouse.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;

import com.valrelio.devices.ancs.AncsGatt;
import com.valrelio.devices.ancs.AncsInvalidException;
import com.valrelio.devices.ancs.enums.Attribute;
import com.valrelio.devices.ancs.enums.Command;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGattServer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class WatchStub {
    public static final String NAME = "LX5 AB0000000003", ADDRESS = "00:11:22:33:44:03";

    /** The watch the phone's GATT server talks to (the latest one made). */
    private static volatile WatchStub sWatch;

    private final BluetoothDevice mDevice;
    private volatile BluetoothGattServer mServer, mLink;
    private volatile BluetoothGatt mPeripheral;
    private AncsGatt mAncs;
    private final Set<UUID> mSubscribed = Collections.synchronizedSet(new HashSet<>());
    private int mRequestId;
    /** Notification-source values (8 bytes each) and data-source blocks, as received. */
    public final List<byte[]> notifications = Collections.synchronizedList(new ArrayList<>());
    public final List<byte[]> data = Collections.synchronizedList(new ArrayList<>());

    public WatchStub() {
        mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        shadowOf(mDevice).setName(NAME);
        sWatch = this;
        answerPhoneGattLinks();
    }

    public BluetoothDevice device() {
        return mDevice;
    }

    /** The phone's latest GATT link to the watch (PeripheralConnection's). */
    public BluetoothGatt peripheral() {
        return mPeripheral;
    }

    /** The phone's GATT server the watch last saw opened. */
    public BluetoothGattServer server() {
        return mServer;
    }

    /**
     * When the phone links to the watch with connectGatt, the watch reports the link up (as the
     * golf stand-in with this address when it is in range, so that a sync reaches it too) and
     * connects to the phone's ANCS server if one is open.
     */
    private void answerPhoneGattLinks() {
        shadowOf(mDevice).setGattConnectionInterceptor(gatt -> {
            mPeripheral = gatt;
            GolfDevice golf = GolfDevice.find(ADDRESS);
            if (golf != null) golf.linkGatt(gatt);
            else shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS,
                    BluetoothProfile.STATE_CONNECTED);
            if (mServer != null) connect();
        });
    }

    /** Connects to the phone's GATT server and finds the ANCS service on it. */
    public void connect() {
        try {
            mAncs = new AncsGatt(mServer.getServices());
        } catch (AncsInvalidException e) {
            throw new IllegalStateException(e);
        }
        mSubscribed.clear();
        mLink = mServer;
        shadowOf(mServer).notifyConnection(mDevice);
    }

    /** Writes the notification source's CCCD (enable notifications). */
    public void subscribe() {
        writeDescriptor(mAncs.notifDescriptor);
    }

    /** Writes the data source's CCCD (enable notifications); the phone then replays all it holds. */
    public void writeDataDescriptor() {
        writeDescriptor(mAncs.dataDescriptor);
    }

    /** Control point: get notification attributes (title, subtitle, message, date) of uid. */
    public void getAttributes(int uid) {
        ByteBuffer bb = ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN);
        bb.put(Command.GET_NOTIFICATION_ATTRIBUTE.id).putInt(uid).put(Attribute.TITLE.id)
                .put(Attribute.SUBTITLE.id).put(Attribute.MESSAGE.id).put(Attribute.DATE.id);
        command(bb.array());
    }

    /** Control point: unlink (forget this watch). */
    public void unlink() {
        command(Command.ANCS_UNLINK.id);
    }

    /** Writes any value on the control point. */
    public void command(byte... value) {
        shadowOf(mServer).notifyOnCharacteristicWriteRequest(mDevice, ++mRequestId, mAncs.control,
                false, true, 0, value);
    }

    private void writeDescriptor(BluetoothGattDescriptor descriptor) {
        mSubscribed.add(descriptor.getCharacteristic().getUuid());
        shadowOf(mServer).getGattServerCallback().onDescriptorWriteRequest(mDevice, ++mRequestId,
                descriptor, false, true, 0, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    /** A value the phone sends; kept only for a characteristic the watch subscribed to. */
    private void received(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (!mSubscribed.contains(characteristic.getUuid())) return;
        if (AncsGatt.isNotification(characteristic)) notifications.add(value.clone());
        else if (AncsGatt.isData(characteristic)) data.add(value.clone());
    }

    /** Blocks until the watch holds at least count values in list, or timeoutMs passed. */
    public static List<byte[]> await(List<byte[]> list, int count, long timeoutMs)
            throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (list.size() < count && System.currentTimeMillis() < end) Thread.sleep(20);
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }

    /** The phone's GATT server: what it sends to the watch reaches the watch linked to it. */
    @Implements(BluetoothGattServer.class)
    public static class ServerShadow extends ShadowBluetoothGattServer {
        @RealObject private BluetoothGattServer mReal;

        @Override
        @Implementation
        protected boolean addService(BluetoothGattService service) {
            WatchStub watch = sWatch;
            if (watch != null) watch.mServer = mReal;
            return super.addService(service);
        }

        @Implementation
        protected int notifyCharacteristicChanged(BluetoothDevice device,
                BluetoothGattCharacteristic characteristic, boolean confirm, byte[] value) {
            WatchStub watch = sWatch;
            if (watch == null || watch.mLink != mReal || !watch.mDevice.equals(device))
                return BluetoothStatusCodes.ERROR_DEVICE_NOT_CONNECTED;
            watch.received(characteristic, value);
            return BluetoothStatusCodes.SUCCESS;
        }
    }
}
