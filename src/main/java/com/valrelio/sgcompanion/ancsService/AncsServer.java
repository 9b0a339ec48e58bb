/*
 * Runs a Bluetooth GATT server hosting the AncsGatt service for one consumer device at a time.
 * sendNotification pushes each event at once as an 8-byte notification. Detail requests that the
 * consumer writes are parsed in handleCommand and answered on one worker thread, which fetches the
 * notification from the DataSource and streams its attributes in 20-byte blocks on the data
 * characteristic. Status goes from idle to connected in setConsumer and back in closeServer, and
 * start only opens a server from idle. Sending and closing lock this object, and the block loop
 * rechecks the server and consumer under that lock.
 */
package com.valrelio.sgcompanion.ancsService;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.text.TextUtils;

import com.valrelio.devices.ancs.AncsGatt;
import com.valrelio.devices.ancs.AncsInvalidException;
import com.valrelio.devices.ancs.AncsNotification;
import com.valrelio.devices.ancs.enums.Attribute;
import com.valrelio.devices.ancs.enums.Category;
import com.valrelio.devices.ancs.enums.Command;
import com.valrelio.devices.ancs.enums.Event;
import com.valrelio.devices.bluetooth.BluetoothDiagnostic;
import com.valrelio.devices.bluetooth.BluetoothMonitor;
import com.valrelio.devices.type.DeviceTypeParser;
import com.valrelio.sgcompanion.ancsService.CompanionDigest.Ancs;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import timber.log.Timber;

/**
 * ANCS logic implementation
 */
class AncsServer {
    private static final String TAG = "AncsServer";

    private static final int STATUS_IDLE = 0, STATUS_ADVERTISING = 1, STATUS_CONNECTED = 2;

    private final Context mContext;
    private final BluetoothManager mManager;
    private BluetoothGattServer mBluetoothGattServer;
    private BluetoothDevice mConsumer;
    private final AncsGatt mAncs;
    private final DataSource mDataSource;
    private DeviceTypeParser mDeviceTypeParser;
    /**
     * Reused for every outgoing event. Eight bytes is exactly the layout written in
     * sendNotification, and it is only filled inside that synchronized method.
     */
    private final ByteBuffer mBufferNotif = ByteBuffer.allocate(8);

    /**
     * A single worker runs every detail transfer in order, so two transfers never write the shared
     * mSplitter buffer at the same time.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    private int mStatus = STATUS_IDLE;

    /** Keep the maximum size of the string since the length is sent in short integer */
    private static final int MAX_STRING_SIZE = 200;

    /**
     * Only used by tasks on mExecutor, which keeps its one buffer from being overwritten in the
     * middle of a transfer.
     */
    private final DataSplitter mSplitter = new DataSplitter();

    private final BluetoothGattServerCallback mGattServerCallback = new BluetoothGattServerCallback() {
        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            super.onConnectionStateChange(device, status, newState);
            Timber.tag(TAG).d("onConnectionStateChange status: %s, newState: %s", BluetoothDiagnostic.printGattStatus(status),
                    BluetoothDiagnostic.printConnectionState(newState));

            // A connecting device becomes the target of all later sends, and the server then opens
            // its own connection to it with automatic connection requested.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                setConsumer(device);

                if (!mBluetoothGattServer.connect(device, true))
                    Timber.w("Connect to consumer invoked but returned false");
            }
            // A disconnect only updates the log and digest. The consumer and status are kept until
            // closeServer runs.
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                String deviceName = BluetoothDiagnostic.printDeviceName(device);
                Timber.tag(TAG).d("Disconnected device: %s", deviceName);
                Ancs.updateClient("Disconnected " + deviceName);
            }
        }

        @Override
        public void onServiceAdded(int status, BluetoothGattService service) {
            super.onServiceAdded(status, service);
        }

        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset,
                                                BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicReadRequest(device, requestId, offset, characteristic);
            Timber.tag(TAG).d("Requesting read: %s", AncsGatt.printCharacteristic(characteristic));
        }

        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            super.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value);
            Timber.tag(TAG).d("Received data from device: %s, responseNeeded: %s, prepareWrite: %s", Arrays.toString(value), responseNeeded, preparedWrite);
            // The write is acknowledged with success before the payload is parsed, so a malformed
            // command still gets a success response and is only logged.
            mBluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
            ByteBuffer bb = ByteBuffer.wrap(value);
            // Little-endian order is needed so that the 4-byte notification uid read later in
            // submitData comes out in the right byte order.
            bb.order(ByteOrder.LITTLE_ENDIAN);
            handleCommand(bb);
        }

        @Override
        public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
            super.onDescriptorReadRequest(device, requestId, offset, descriptor);
            Timber.tag(TAG).d("Device tried to read descriptor: %s", AncsGatt.printDescriptor(descriptor));
            Timber.tag(TAG).d("Value: %s", Arrays.toString(descriptor.getValue()));
            // Reads are answered in one piece: only offset 0 is accepted, and it returns the
            // descriptor's whole stored value.
            if (offset != 0) {
                mBluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_INVALID_OFFSET,
                                                  offset, /* value (optional) */ null);
                return;
            }
            mBluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS,
                                              offset, descriptor.getValue());
        }

        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            super.onDescriptorWriteRequest(device, requestId, descriptor, preparedWrite, responseNeeded, offset, value);
            Timber.tag(TAG).d("onDescriptorWriteRequest: %s", AncsGatt.printDescriptor(descriptor));
            mBluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
            // Storing the written value lets later descriptor reads return what the consumer
            // wrote.
            descriptor.setValue(value);

            // Once a descriptor on the data characteristic is written, every notification the
            // DataSource currently holds is sent in full on the worker thread, without the
            // consumer asking for each one.
            if (AncsGatt.isData(descriptor.getCharacteristic())) {
                mExecutor.execute(AncsServer.this::submitCurrentNotifications);
            }
        }

        @Override
        public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
            super.onExecuteWrite(device, requestId, execute);
            Timber.tag(TAG).d("Executing write");
        }

        @Override
        public void onMtuChanged(BluetoothDevice device, int mtu) {
            super.onMtuChanged(device, mtu);
            Timber.tag(TAG).d("MTU changed to %s", mtu);
        }

        @Override
        public void onNotificationSent(BluetoothDevice device, int status) {
            super.onNotificationSent(device, status);
            Timber.tag(TAG).d("onNotificationSent %s", BluetoothDiagnostic.printGattStatus(status));
        }
    };

    /**
     * Registered in the constructor and unregistered in stop. Forcing STATUS_IDLE first lets start
     * pass its guard even if a consumer was connected when Bluetooth went off.
     */
    private final BluetoothMonitor mBtEnableWatch = new BluetoothMonitor() {
        @Override
        protected void onBluetoothEnabled() {
            Timber.tag(TAG).d("Bluetooth enabled. Restarting server.");
            changeStatus(STATUS_IDLE);
            start();
        }
    };

    /**
     * Sets up the server state and watches for Bluetooth being enabled,
     * without opening the server. To open the server, {@link #start() start} has to be called
     *
     * @param context Used to get the {@link BluetoothManager} reference
     */
    AncsServer(Context context, DataSource dataSource) {
        mContext = context;
        mManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mDataSource = dataSource;
        mAncs = new AncsGatt();
        // Little-endian order makes putInt write the uid low byte first, matching the event layout
        // below.
        mBufferNotif.order(ByteOrder.LITTLE_ENDIAN);
        //noinspection ConstantConditions
        mBtEnableWatch.register(context);

        Ancs.updateClient("ANCS server not yet started");
    }


    synchronized void sendNotification(int uid, Event event, Category category, byte flags) {
        // Events are dropped silently until a consumer has connected, because the device-type
        // parser is only created in setConsumer.
        if (mBluetoothGattServer == null || mConsumer == null || mDeviceTypeParser == null) {
            return;
        }

        // The drop depends on the connected consumer's device type, as parsed in setConsumer.
        if (mDeviceTypeParser.type().supportsOldNotificationConsuming() && event == Event.MODIFIED)
            return; //Ignore modified notifications

        // Byte 0 holds the event id, 1 the flags, 2 the category id, 3 zero, and 4 to 7 the uid.
        // For uid 258 the last four bytes are 02 01 00 00.
        mBufferNotif.position(0);
        mBufferNotif.put(event.id);
        mBufferNotif.put(flags);
        mBufferNotif.put(category.id);
        mBufferNotif.put((byte) 0); //App id (currently not supported)
        mBufferNotif.putInt(uid);
        mAncs.notification.setValue(mBufferNotif.array());

        // Passing false sends a plain notification that the consumer does not confirm.
        mBluetoothGattServer.notifyCharacteristicChanged(mConsumer, mAncs.notification, false);
    }

    synchronized void start() {
        // While a consumer is connected this returns at once. After closeServer or a Bluetooth
        // restart the status is idle again, and a new server is opened.
        if (mStatus != STATUS_IDLE) return;

        // Closing first means a repeated start does not leave the previous server instance open.
        closeServer();

        mBluetoothGattServer = mManager.openGattServer(mContext.getApplicationContext(),
                                                       mGattServerCallback);
        mBluetoothGattServer.addService(mAncs.service);

        Ancs.updateClient("ANCS server started");
    }

    synchronized void stop() {
        // The Bluetooth watch is removed even when idle, so after stop, enabling the adapter no
        // longer restarts the server.
        mBtEnableWatch.unregister(mContext);
        if (mStatus == STATUS_IDLE) return;

        closeServer();
    }

    private synchronized void setConsumer(BluetoothDevice device) {
        Timber.tag(TAG).d("Connected device: %s", BluetoothDiagnostic.printDeviceName(device));

        mConsumer = device;
        // The parser is built from the connected device and decides in sendNotification whether
        // MODIFIED events are filtered out.
        mDeviceTypeParser = new DeviceTypeParser().bluetoothDevice(device);
        changeStatus(STATUS_CONNECTED);
        Ancs.updateClient("Connected " + BluetoothDiagnostic.printDeviceName(device));
    }

    private synchronized void closeServer() {
        if (mBluetoothGattServer != null) {
            Timber.tag(TAG).d("Closing server");
            // The consumer's link is cancelled before closing. Afterwards the null fields make
            // sendNotification and the block loop stop sending.
            if (mConsumer != null)
                mBluetoothGattServer.cancelConnection(mConsumer);
            mBluetoothGattServer.close();
        }
        mBluetoothGattServer = null;
        mConsumer = null;
        changeStatus(STATUS_IDLE);
    }

    private void changeStatus(int status){
        mStatus = status;

        Timber.tag(TAG).d("Status changed to: %s", printStatus());
    }

    private String printStatus() {
        switch (mStatus) {
            case STATUS_ADVERTISING:
                return "Server is advertising (waiting for a consumer)";
            case STATUS_CONNECTED:
                return "A consumer is connected";
            case STATUS_IDLE:
                return "Server not started";
            default:
                return "Unknown current status " + mStatus;
        }
    }

    /**
     * The first byte selects the command, and the buffer is left just after it for the handler to
     * read. An AncsInvalidException while parsing is logged together with the raw payload and is
     * otherwise ignored.
     */
    private void handleCommand(ByteBuffer bb) {
        try {
            Command id = Command.get(bb.get());
            if (id == Command.GET_NOTIFICATION_ATTRIBUTE) {
                handleCommandNotification(bb);
            } else if (id == Command.ANCS_UNLINK) {
                unlink();
            } else {
                //TODO Do something when support commands
                Timber.tag(TAG).w("Received command %s, which not supported for now", id);
            }
        } catch (AncsInvalidException e) {
            Timber.tag(TAG).e(e, "Could not parse command: %s", Arrays.toString(bb.array()));
        }
    }

    private void unlink() {
        Timber.tag(TAG).i("Received unlink request from watch");
        // The stored consumer must be forgotten before the reset. With no saved address,
        // CompanionService.runServer stops the service instead of reconnecting.
        new AncsSettings(mContext).unlink();
        closeServer();
        CompanionService.resetServer(mContext);
    }

    private void handleCommandNotification(ByteBuffer bb) {
        // Runs on the worker thread so that the block loop and its 100 ms pauses do not hold up
        // the GATT callback.
        mExecutor.execute(() -> submitData(bb));
    }


    private void submitData(ByteBuffer bb) {
        // Reads the little-endian uid that follows the command byte. Any bytes after it are not
        // read, and the reply always carries title, subtitle, message and date.
        int id = bb.getInt();
        submitDetailedNotification(id);
    }

    private void submitCurrentNotifications() {
        // Each notification gets its own full block stream, sent one after another.
        AncsNotification[] notifs = mDataSource.getAllNotifications();
        for(AncsNotification notif : notifs) {
            submitDetailedNotification(notif);
        }
    }

    private void submitDetailedNotification(int id){
        AncsNotification notif = mDataSource.getNotification(id);

        // A uid the DataSource does not return gets no reply, only a warning.
        if (notif == null) {
            Timber.tag(TAG).w("Notification %d not found. Not sending details to client.", id);
            return;
        }

        submitDetailedNotification(notif);
    }

    private void submitDetailedNotification(AncsNotification notif){
        // Blocks are 20 bytes. The payload is the command id, the 4-byte uid, then for each
        // attribute an id byte, a 2-byte length and the text. At most that is 1 + 4 + 4 × (1 + 2 +
        // 200) = 817 bytes, which fits the splitter's 1024-byte buffer. With all four strings
        // empty it is 17 bytes, sent as one block.
        ByteBuffer bb = mSplitter.reset(20);
        bb.put(Command.GET_NOTIFICATION_ATTRIBUTE.id);
        bb.putInt(notif.id);
        putString(bb, Attribute.TITLE, notif.title);
        putString(bb, Attribute.SUBTITLE, notif.subtitle);
        putString(bb, Attribute.MESSAGE, notif.message);
        putString(bb, Attribute.DATE, notif.dateStr);

        // Each block is sent under the lock, but the pause is taken outside it, so
        // sendNotification and closeServer can run between blocks.
        for (byte[] data : mSplitter) {
            Timber.tag(TAG).d("Sending data block: %s", Arrays.toString(data));
            // closeServer may run meanwhile on another thread; the rest of the blocks are dropped
            synchronized (this) {
                if (mBluetoothGattServer == null || mConsumer == null) return;
                mAncs.data.setValue(data);
                mBluetoothGattServer.notifyCharacteristicChanged(mConsumer, mAncs.data, false);
            }
            // An interrupt only shortens this pause, and the loop goes on with the next block.
            try { Thread.sleep(100); } catch (InterruptedException ignored) { }
        }
    }


    /**
     * A null or empty string becomes the attribute id followed by a zero length. Otherwise the
     * UTF-8 bytes are capped at MAX_STRING_SIZE, so a 250-byte message is sent with length 200 and
     * its first 200 bytes.
     */
    private static void putString(ByteBuffer bb, Attribute attr, String value) {
        bb.put(attr.id);
        if (TextUtils.isEmpty(value)) {
            bb.putShort((short) 0);
            return;
        }
        byte[] str = value.getBytes(StandardCharsets.UTF_8);
        int size = Math.min(str.length, MAX_STRING_SIZE);

        bb.putShort((short) size);
        bb.put(str, 0, size);
    }
}
