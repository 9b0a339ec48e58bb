/*
 * Opens an LE GATT connection to the device, then reacts to callbacks on its own thread:
 * connecting starts service discovery, discovery finds the TX and RX characteristics and enables
 * RX notifications, and the descriptor write result tells the superclass whether the device is
 * ready. Outgoing bytes go through write and writeBlock, which wait out a pacing delay before each
 * TX write and retry it. Incoming notifications are queued to the superclass. writeFile times each
 * file transfer, and for favorites files it passes the result to FileTransmitMonitor, whose
 * returned delay replaces the pacing delay used by later writes.
 */
package com.valrelio.sync.device.bluetooth.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;

import com.valrelio.sync.R;
import com.valrelio.sync.device.FileType;
import com.valrelio.sync.device.SgBtConnection;
import com.valrelio.sync.device.TransferStatus;
import com.valrelio.sync.device.exceptions.DeviceInteractionCodeException;
import com.valrelio.sync.device.exceptions.DeviceInteractionException;
import com.valrelio.sync.device.exceptions.FileTransmitException;
import com.valrelio.sync.device.parsing.DataBlock;
import com.valrelio.sync.device.scan.DeviceRecognizer;
import com.valrelio.sync.device.scan.DeviceType;
import com.valrelio.sync.synchronize.StoppedSyncNotification;
import com.valrelio.sync.utils.diagnostics.PrintException;

import java.util.UUID;

import timber.log.Timber;

public abstract class BaseBLEConnection extends SgBtConnection {

    private final static String LOG_TAG = "BaseBLEConnection";

    /**
     * Passed to the superclass as the block size; 20 bytes is the smallest payload a single BLE
     * characteristic write carries by default.
     */
    private static final int MAX_BLOCK_SIZE = 20;
    /**
     * Gates the verbose logs. Service discovery is started inside one of these branches, so
     * setting this to false also stops discovery and the device never becomes ready.
     */
    private static final boolean LOW_LEVEL_LOG = true;

    /**
     * Compared with Build.PRODUCT in getDefaultDelay to pick a phone-specific default delay
     * resource.
     */
    private static final String NEXUS5_PRODUCT = "hammerhead";
    private static final String NEXUS7_PRODUCT = "";

    /**
     * The device service that holds both characteristics below.
     */
    private static final UUID SG_SERVICE_ID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * RX carries data from the device to the phone through notifications.
     */
    private static final UUID CHARACTERISTIC_UUID_RX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * TX is written by the phone to send data to the device.
     */
    private static final UUID CHARACTERISTIC_UUID_TX = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * The standard client configuration descriptor; writing ENABLE_NOTIFICATION_VALUE to it makes
     * the device send RX notifications.
     */
    private final static UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Used for caching device services
     */

    private BluetoothGatt mBluetoothGatt;
    /**
     * Stays null until services are discovered; writeBlock checks readiness first so it is never
     * used before then.
     */
    private BluetoothGattCharacteristic mCharacteristicTX;

    /**
     * Used for keeping last block updated in order to avoid the amount of memory allocations.
     */

    private final DataBlock mBlock;
    /**
     * Learns a new write delay from each favorites transfer and stores it.
     */
    private final FileTransmitMonitor mFileTransmitMonitor;

    /**
     * The initial delay is read through the preference key for this device type, with a string
     * resource id as the fallback default. The constructor returns before the link is up;
     * readiness arrives later through the GATT callback.
     */
    public BaseBLEConnection(Context context, DeviceRecognizer deviceRecognizer,
                             OnPrepareCallback onPrepareCallback, BluetoothDevice bluetoothDevice) {
        super(bluetoothDevice, onPrepareCallback, deviceRecognizer,
                getDelayAfterWrite(context,
                        FileTransmitMonitor.getPrefKeyDelay(deviceRecognizer.type), getDefaultDelay(deviceRecognizer.type)),
                MAX_BLOCK_SIZE);
        Timber.tag(LOG_TAG).i("Creating connection");
        /*
         * calls notifyIsPreparedForInteraction() when device was prepared for {@see write} call.
         */
        LinxGattCallback gattCallback = new LinxGattCallback();
        /* For building WITH old-school api */
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // autoConnect is false, so the phone connects directly once rather than waiting for
            // the device to appear. On API 23 and later the LE transport is requested explicitly.
            mBluetoothGatt = bluetoothDevice.connectGatt(context, false, gattCallback);
        } else {
            /* For building WITH new api */
            mBluetoothGatt = bluetoothDevice.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        }
        Timber.tag(LOG_TAG).i("Connection created");
        mFileTransmitMonitor = new FileTransmitMonitor(context, deviceRecognizer.type);
        Timber.tag(LOG_TAG).i("FileTransmitMonitor created");
        mBlock = new DataBlock();
    }

    @Override
    public boolean isClosed() {
        // close() clears the GATT handle, so a null handle means the connection is closed.
        return mBluetoothGatt == null;
    }

    @Override
    public void close() {
        Timber.tag(LOG_TAG).i("BleConnection.close()");
        // Makes a repeated close a no-op.
        if (mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.close();
        mBluetoothGatt = null;
    }

    @Override
    protected synchronized void write(byte[] bytes, int offset, int length) throws DeviceInteractionException {
        // The shared block buffer has a fixed size, and longer data is rejected rather than split.
        if (length > mBlock.data.length) {
            throw new DeviceInteractionException("Cannot write to linx data bigger then " + mBlock.data.length);
        }
        // Copies into the one reused block. The method is synchronized so that two callers cannot
        // overwrite the same buffer.
        mBlock.setBytes(bytes, offset, length);
        writeBlock(mBlock);
    }

    @Override
    protected synchronized void writeBlock(DataBlock block) throws DeviceInteractionException {
        // Readiness is set only after the notification descriptor write succeeds. Until then
        // mCharacteristicTX may still be null.
        if (!isPreparedForInteraction()) {
            throw new DeviceInteractionException("Device is not ready for writing.");
        }
        if (!mCharacteristicTX.setValue(block.data)) {
            throw new DeviceInteractionException("Cannot set byte block for Tx characteristic");
        }
        // Waits before the write so that consecutive TX writes start at least mDelayAfterWrite ms
        // apart.
        mComplementWithDelay.complement();
        // Gives up to five attempts. If all five fail, the block is reported as not written.
        if (!writeWithRetries(mCharacteristicTX, 5)) {
            throw new DeviceInteractionException("Cannot write Tx to device");
        }
        if (LOW_LEVEL_LOG) {
            Timber.tag(LOG_TAG).d("Data written %s", printCharacteristic(mCharacteristicTX));
        }
    }

    private final ComplementWithDelay mComplementWithDelay = new ComplementWithDelay();

    /**
     * Works out how much of the delay is still left since the last write and sleeps only that
     * long. With a 30 ms delay and a write 10 ms ago, it sleeps 20 ms; if the last write was 50 ms
     * ago, it does not sleep. The start time is set when the object is built, so the first write
     * can wait too.
     */
    private class ComplementWithDelay {

        private long mLastTime;
        private long mTimeToWait;

        public ComplementWithDelay() {
            mLastTime = System.currentTimeMillis();
        }

        public void complement() {
            long currentTimeDiff = System.currentTimeMillis() - mLastTime;
            mTimeToWait = mDelayAfterWrite - currentTimeDiff;
            if (mTimeToWait > 0) {
                delay(mTimeToWait);
            }
            // The time is taken after any sleep and just before the write, so the gap is measured
            // between write starts.
            mLastTime = System.currentTimeMillis();
        }
    }

    @Override
    protected void writeFile(FileType type, byte[] data)
            throws DeviceInteractionException, StoppedSyncNotification {
        // The full size counts as transmitted unless a FileTransmitException reports how many
        // bytes actually got through.
        int bytesNeeded = data.length, bytesTransmitted = bytesNeeded;
        TransferStatus transferStatus = TransferStatus.Success;
        long startTime = System.currentTimeMillis();
        // Each catch records a status and rethrows the exception, so the finally block below still
        // logs the result and tunes the delay after a failure.
        try {
            super.writeFile(type, data);
        } catch (FileTransmitException e) {
            bytesTransmitted = e.transmittedSize;
            transferStatus = TransferStatus.Fail;
            throw e;
        } catch (DeviceInteractionCodeException e) {
            transferStatus = TransferStatus.byCode(e.code);
            throw e;
        } catch (DeviceInteractionException e) {
            transferStatus = TransferStatus.Fail;
            throw e;
        } finally {
            long endTime = System.currentTimeMillis();
            long timeNeeded = endTime - startTime;
            Timber.tag(LOG_TAG).i("Transferred file with type: %s", type);
            Timber.tag(LOG_TAG).i("Transferred, bytes: %d of %d", bytesTransmitted, bytesNeeded);
            Timber.tag(LOG_TAG).i("Transfer Delay, ms: %d", mDelayAfterWrite);
            Timber.tag(LOG_TAG).i("Transfer Time, s: %d", timeNeeded / 1000L);
            if (timeNeeded > 0) {
                // The guard prevents division by zero for very short transfers. For example, 2000
                // bytes in 4000 ms gives 2000 * 1000 / 4000 = 500 bytes/s.
                Timber.tag(LOG_TAG).i("Transfer Speed, bytes/s: %d", bytesTransmitted * 1000L / timeNeeded);
            }
            if (type == FileType.Favorites){ // we tune only favorite files.
                // The returned delay becomes the pacing delay for every later write on this
                // connection.
                mDelayAfterWrite = mFileTransmitMonitor.onTransmitResult(
                        type, mDelayAfterWrite, bytesNeeded, bytesTransmitted, transferStatus);
            }
        }
    }

    /**
     * Formats the characteristic UUID and its value for logging.
     */
    private String printCharacteristic(BluetoothGattCharacteristic characteristic) {
        return characteristic.getUuid().toString() + ": " + PrintException.printBinary(characteristic.getValue());
    }

    @Override
    public abstract Integer[] getAvailableSyncSteps();

    @Override
    public abstract String getDeviceTag();

    /**
     * Write one block, retrying on failure.
     *
     * @param retriesMaxCount max number of retries for one writeBlock call.
     * @return true if success, false otherwise.
     */
    private boolean writeWithRetries(BluetoothGattCharacteristic bluetoothGattCharacteristic, int retriesMaxCount) {
        // Stops at the first write the stack accepts, with no wait between attempts. A count of 0
        // returns false without trying.
        boolean result = false;
        int trialsCounter = 0;
        while (!result && trialsCounter < retriesMaxCount) {
            Timber.tag(LOG_TAG).d("Writing block for the %dth time", trialsCounter);
            result = mBluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic);
            trialsCounter++;
        }
        return result;
    }

    /**
     * Listener for BluetoothGatt related callbacks.
     */
    private class LinxGattCallback extends BluetoothGattCallback {
        /**
         * Other connection states are ignored. A disconnect asks the superclass to close the
         * connection.
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (LOW_LEVEL_LOG) {
                    Timber.tag(LOG_TAG).i("Connected to GATT server.");
                    Timber.tag(LOG_TAG).i("Attempting to start service discovery: %s", gatt.discoverServices());
                }

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                if (LOW_LEVEL_LOG) {
                    Timber.tag(LOG_TAG).i("Disconnected from GATT server.");
                }
                demandClose();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery is only logged, and no readiness result is reported from this
            // path.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (LOW_LEVEL_LOG) {
                    Timber.tag(LOG_TAG).i("A service discovered successfully");
                }
                BluetoothGattService sgService = gatt.getService(SG_SERVICE_ID);
                // Stored for writeBlock before readiness is reported, so writes have a target once
                // the device is ready.
                mCharacteristicTX = sgService.getCharacteristic(CHARACTERISTIC_UUID_TX);
                if (LOW_LEVEL_LOG) {
                    Timber.tag(LOG_TAG).i("TX characteristic: permissions " + mCharacteristicTX.getPermissions() + ", properties: "
                            + mCharacteristicTX.getProperties() + ", write type: " + mCharacteristicTX.getWriteType());
                }
                BluetoothGattCharacteristic rxCharacteristic = sgService.getCharacteristic(CHARACTERISTIC_UUID_RX);
                if (rxCharacteristic == null) {
                    // Thrown on the GATT callback thread, so readiness is not reported in this
                    // case.
                    throw new IllegalStateException("RX characteristic not found");
                }
                // Enabling notifications on the phone side alone does not make the device send
                // them. The descriptor write below does that.
                if (!gatt.setCharacteristicNotification(rxCharacteristic, true)) {
                    Timber.tag(LOG_TAG).e("Failed to set characteristic notifications");
                    notifyIsPreparedForInteraction(false);
                    return;
                }
                BluetoothGattDescriptor updateNotificationDescriptor = rxCharacteristic.getDescriptor(CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
                updateNotificationDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                // A successful call only queues the write; its result arrives in
                // onDescriptorWrite, which reports readiness.
                if (!gatt.writeDescriptor(updateNotificationDescriptor)) {
                    Timber.tag(LOG_TAG).e("Failed write update notification descriptor");
                    notifyIsPreparedForInteraction(false);
                }

            } else {
                Timber.tag(LOG_TAG).w("onServicesDiscovered received (non success): " + status);
            }
        }


        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (LOW_LEVEL_LOG) {
                Timber.tag(LOG_TAG).d("Characteristic changed %s", printCharacteristic(characteristic));
            }
            // Each notification value is handed to the superclass queue as one incoming block.
            enqueueIncomingBlock(characteristic.getValue());
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            // Only the notification descriptor decides readiness; writes to other descriptors are
            // ignored here.
            if (CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID.equals(descriptor.getUuid())){
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    notifyIsPreparedForInteraction(true);
                } else {
                    notifyIsPreparedForInteraction(false);
                }
            }
        }
    }

    /**
     * Returns a string resource id, not a delay in ms. SW2 devices use their own default whatever
     * the phone is; other devices choose by phone model, then fall back to the general default.
     */
    public static int getDefaultDelay(DeviceType type){
        if (type == DeviceType.SW2){
            return R.string.sw2_write_delay_default;
        } else if (NEXUS5_PRODUCT.equalsIgnoreCase(Build.PRODUCT)) {
            return R.string.linx_write_delay_nexus5;
        } else if (NEXUS7_PRODUCT.equalsIgnoreCase(Build.PRODUCT)) {
            return R.string.linx_write_delay_nexus7;
        }
        return R.string.linx_write_delay_default;
    }
}
