/*
 * Listens to status-bar notifications and relays them over ANCS while keeping a Bluetooth link to
 * the consumer device. Posted and removed notifications go to a NotificationBuffer, which also
 * serves as the AncsServer's DataSource. As its listener, this service receives events through
 * onNotification and forwards them to sendNotification. runServer, called on creation and on the
 * reset action, reads the saved consumer address. With none stored the service stops itself;
 * otherwise it starts the GATT server and asks PeripheralConnection to connect to that device.
 * onDestroy stops the server and drops the peripheral link.
 */
package com.valrelio.sgcompanion.ancsService;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import com.valrelio.devices.ancs.enums.Category;
import com.valrelio.devices.ancs.enums.Event;
import com.valrelio.sgcompanion.ancsService.CompanionDigest.Ancs;

import timber.log.Timber;

/**
 * Manages the notifications pick up and the ANCS server
 */
public class CompanionService extends NotificationListenerService implements NotificationBuffer.Listener {
    private static final String TAG = "CompanionService";

    /** Tells to the service to reset and attempt a reconnection to the peripheral */
    private static final String ACTION_RESET = "CompanionService.ACTIOIN_RESET";

    private AncsServer mAncsServer;
    private NotificationBuffer mNotificationBuffer;
    private final PeripheralConnection mPeripheralConnection = new PeripheralConnection(this);

    public CompanionService() {
        Timber.d("Constructor");
    }

    /**
     * Other code, such as AncsServer after an unlink, triggers a reset through a start command
     * carrying ACTION_RESET, which onStartCommand handles in the running service.
     */
    public static void resetServer(Context context) {
        Intent intent = new Intent(context, CompanionService.class);
        intent.setAction(ACTION_RESET);
        context.startService(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Timber.d("onBind");
        return super.onBind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Timber.d("onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The buffer is created first because the server reads notifications from it.
        mNotificationBuffer = new NotificationBuffer(this);
        mAncsServer = new AncsServer(this, mNotificationBuffer);

        runServer();
        Timber.d("Companion Service Created");
    }

    @Override
    public void onDestroy() {
        Timber.tag(TAG).d("onDestroy");
        super.onDestroy();

        mAncsServer.stop();

        mPeripheralConnection.disconnect();
        Timber.d("Companion Service destroyed");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Timber.tag(TAG).d("onStartCommand");

        // A restart of the sticky service can arrive with a null intent, and then the service
        // keeps running without resetting.
        if (intent == null)
            return START_STICKY;

        if (ACTION_RESET.equals(intent.getAction())) {
            Timber.tag(TAG).d("Service reset is called");

            // The old peripheral link is dropped before runServer reconnects, or before it stops
            // the service if the consumer was unlinked. start itself does nothing while a consumer
            // is still connected.
            mPeripheralConnection.disconnect();

            runServer();
        }

        return START_STICKY;
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        Ancs.updateNotification("Notification listener connected");
    }

    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
        Ancs.updateNotification("Notification listener disconnected");
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        super.onNotificationPosted(sbn);
        mNotificationBuffer.onNotificationPosted(sbn);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        super.onNotificationRemoved(sbn);
        mNotificationBuffer.onNotificationRemoved(sbn);
    }

    @Override
    public void onNotification(int uid, Event event, Category category, byte flags) {
        mAncsServer.sendNotification(uid, event, category, flags);
    }

    private void runServer() {
        Timber.tag(TAG).d("runServer");
        // Get the consumer where to connect from the settings
        String consumerAddress = new AncsSettings(this).consumerAddress();
        if (TextUtils.isEmpty(consumerAddress)) {
            Timber.tag(TAG).w("Device in settings is empty. ANCS will not be running");
            stopSelf(); // Stop that service
            return;
        }

        // Prepare the server then try to connect to the consumer
        mAncsServer.start();

        // The device object is built from the saved address rather than found by a scan.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(consumerAddress);
        mPeripheralConnection.connect(device);
    }
}
