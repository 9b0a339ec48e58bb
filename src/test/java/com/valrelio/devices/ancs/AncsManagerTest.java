/*
 * Robolectric plays the ANCS provider against AncsManager as the consumer. A GATT callback
 * forwards service discovery, characteristic changes and descriptor writes to the manager, and the
 * shadowed GATT records what the manager writes. After discovery the manager enables
 * notifications. A notification-source event makes it request attributes, which the test answers
 * in 20-byte packets. The manager then posts an Android notification whose content and delete
 * intents write action commands back. Posting happens asynchronously, so the test polls with short
 * sleeps.
 */
package com.valrelio.devices.ancs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AncsManagerTest {
    /**
     * Writes the id, a little-endian two-byte length and the bytes. Only the low byte of the
     * length is written and the second is 0, so values must be ASCII and shorter than 256
     * characters.
     */
    private static void attribute(ByteArrayOutputStream out, int id, String value) {
        out.write(id);
        out.write(value.length());
        out.write(0);
        out.write(value.getBytes(), 0, value.length());
    }

    /** The test plays an ANCS provider (a phone offering the service) behind a GATT link. */
    @Test
    public void providerNotificationIsReadAndPosted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AncsManager manager = AncsManager.getInstance(app);
        BluetoothGattCallback callback = new BluetoothGattCallback() {
            @Override public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                manager.onServicesDiscovered(gatt);
            }
            @Override public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic ch) {
                manager.onCharacteristicChanged(gatt, ch);
            }
            @Override public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
                manager.onDescriptorWrite(gatt, d, status);
            }
        };
        BluetoothGatt gatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:A1")
                .connectGatt(app, false, callback);
        AncsGatt provider = new AncsGatt();
        shadowOf(gatt).addDiscoverableService(provider.service);
        gatt.discoverServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Five seconds of looper time let discovery finish; the last write must then be the
        // enable-notification descriptor value.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());

        byte[] uid = {1, 2, 3, 4};
        // The values are the attributes in id order, from 0 to 7.
        notify(gatt, callback, provider, uid, "com.example.chat", "Lunch", "Anna", "At noon", "7", "20240102T030405", "Open", "Clear");
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE));
        for (long end = System.currentTimeMillis() + 5000; notifications.size() == 0 && System.currentTimeMillis() < end; )
            Thread.sleep(50);
        assertEquals(1, notifications.size());
        Notification posted = notifications.getAllNotifications().get(0);
        assertEquals("Lunch", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("At noon", posted.extras.getString(Notification.EXTRA_TEXT));

        // tapping or dismissing it performs the positive or negative action on the phone
        posted.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping writes 2, the four uid bytes, then 0; dismissing writes the same with 1 as the
        // last byte.
        assertArrayEquals(new byte[]{2, 1, 2, 3, 4, 0}, shadowOf(gatt).getLatestWrittenBytes());
        posted.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new byte[]{2, 1, 2, 3, 4, 1}, shadowOf(gatt).getLatestWrittenBytes());

        // an empty last attribute (no negative action) still ends the notification
        notify(gatt, callback, provider, new byte[]{5, 6, 7, 8}, "com.example.chat", "Tea", "Bo", "At four", "7", "20240102T030406", "Open", "");
        for (long end = System.currentTimeMillis() + 5000; notifications.size() < 2 && System.currentTimeMillis() < end; )
            Thread.sleep(50);
        assertEquals(2, notifications.size());
    }

    /** The provider adds a notification, then answers the consumer's attribute request in 20-byte packets. */
    private static void notify(BluetoothGatt gatt, BluetoothGattCallback callback, AncsGatt provider, byte[] uid,
                               String... values) throws Exception {
        provider.notification.setValue(new byte[]{0, 0, 4, 1, uid[0], uid[1], uid[2], uid[3]}); // added, social
        callback.onCharacteristicChanged(gatt, provider.notification);
        byte[] expected = {0, uid[0], uid[1], uid[2], uid[3]}; // get attributes of uid
        // Polls for up to 3 s until the first five bytes of the last write form the request. The
        // attribute list that follows them is not checked.
        for (long end = System.currentTimeMillis() + 3000; !Arrays.equals(expected, Arrays.copyOf(shadowOf(gatt).getLatestWrittenBytes(), 5))
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        assertArrayEquals(expected, Arrays.copyOf(shadowOf(gatt).getLatestWrittenBytes(), 5));

        // The answer repeats command 0 and the uid, then every attribute in order.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(uid, 0, 4);
        for (int id = 0; id < values.length; id++) attribute(out, id, values[id]);
        byte[] message = out.toByteArray();
        // The message is cut into 20-byte chunks, the last one shorter, and each goes out as its
        // own data-source change. A 47-byte message, for example, goes as 20, 20 and 7, so the
        // manager must join them.
        for (int at = 0; at < message.length; at += 20) {
            provider.data.setValue(Arrays.copyOfRange(message, at, Math.min(at + 20, message.length)));
            callback.onCharacteristicChanged(gatt, provider.data);
        }
    }
}
