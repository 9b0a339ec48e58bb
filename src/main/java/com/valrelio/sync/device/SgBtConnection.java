/*
 * Runs a command-and-file protocol with a Bluetooth device using 20-byte data blocks, and leaves
 * the transport to subclasses. Subclasses send bytes through the abstract write and pass received
 * bytes to enqueueIncomingBlock. readBlock takes those blocks from a queue in the order they
 * arrived. Preparation is decided once: either the subclass calls notifyIsPreparedForInteraction,
 * or a timer calls it with false after 25 seconds. File writes send a header, a data-start
 * command, raw chunks, then poll for status. File reads request a header, then pull the number of
 * packets it announces.
 */
package com.valrelio.sync.device;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.valrelio.sync.device.ancs.NotificationType;
import com.valrelio.sync.device.exceptions.DeviceInteractionCodeException;
import com.valrelio.sync.device.exceptions.DeviceInteractionException;
import com.valrelio.sync.device.exceptions.FileTransmitException;
import com.valrelio.sync.device.parsing.DataBlock;
import com.valrelio.sync.device.parsing.DeviceInfo;
import com.valrelio.sync.device.parsing.DeviceMode;
import com.valrelio.sync.device.parsing.File;
import com.valrelio.sync.device.parsing.FileHeader;
import com.valrelio.sync.device.parsing.LocationInfo;
import com.valrelio.sync.device.scan.DeviceRecognizer;
import com.valrelio.sync.device.scan.DeviceType;
import com.valrelio.sync.progress.ProgressListener;
import com.valrelio.sync.synchronize.StoppedSyncNotification;
import com.valrelio.sync.utils.Crc16;
import com.valrelio.sync.utils.DataSplitter;
import com.valrelio.sync.utils.diagnostics.PrintException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidParameterException;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class SgBtConnection extends SgConnection {

    /**
     * Time in ms that a successful preparation pauses before onReady is dispatched, unless
     * sShouldSkipWait is set.
     */
    final static int GET_TIME_TO_DEVICE_TO_GET_READY_MS = 5000;
    /**
     * readBlock waits at most this long for a block, so its timeout message reads "10.0 seconds".
     */
    final static int WAIT_RESPONSE_FROM_DEVICE_MS = 10000;
    /**
     * Total status-polling budget; divided by the iteration count this gives a 1000 ms pause
     * between status attempts.
     */
    final static int WAITING_FOR_DEVICE_STATUS_DELAY = 1000 * 120;
    final static int WAITING_FOR_DEVICE_STATUS_ITERATIONS_COUNT = 120;
    /**
     * If no preparation result arrives within this many ms, the constructor's timer reports
     * failure.
     */
    static final int WAITING_FOR_DEVICE_READY_TO_INTERACTION_DELAY = 25000;
    /**
     * Static, so setting it removes the ready pause for every connection in the process.
     */
    public static boolean sShouldSkipWait;

    private final Timer mTimer;
    private final AtomicBoolean mIsCloseDemanded = new AtomicBoolean(false);
    /**
     * Null means undecided; the first notification sets it and any later notification is ignored.
     */
    private Boolean mIsPreparedForInteraction;
    private OnPrepareCallback mOnPrepareCallback;
    protected DeviceRecognizer deviceRecognizer;
    private ProgressListener mProgressListener;
    private final int mWriteFileBlockSize;
    protected int mDelayAfterWrite;
    private final BluetoothDevice mBluetoothDevice;

    public SgBtConnection(final BluetoothDevice device,
                          final OnPrepareCallback onPrepareCallback,
                          final DeviceRecognizer deviceRecognizer,
                          final int delayAfterWrite,
                          final int writeFileBlockSize) {
        this.deviceRecognizer = deviceRecognizer;
        mBluetoothDevice = device;
        mOnPrepareCallback = onPrepareCallback;
        mDelayAfterWrite = delayAfterWrite;
        mWriteFileBlockSize = writeFileBlockSize;
        mTimer = new Timer();
        // The timer thread calls notifyIsPreparedForInteraction(false) at the deadline, which
        // fires onFailed and close(). A real result that arrives earlier cancels the timer, and
        // the null check makes the late call a no-op.
        mTimer.schedule(
                new TimerTask() {
                    public void run() {
                        notifyIsPreparedForInteraction(false);
                    }
                },
                WAITING_FOR_DEVICE_READY_TO_INTERACTION_DELAY
        );
    }

    public BluetoothDevice getBluetoothDevice() {
        return mBluetoothDevice;
    }

    abstract public boolean isClosed();
    abstract public void close();

    @Override
    public boolean allowSync() {
        return false;
    }

    protected synchronized void notifyIsPreparedForInteraction() {
        notifyIsPreparedForInteraction(true);
    }

    /**
     * Runs while holding this object's monitor, and only the first call has any effect. The
     * callback is posted to its Handler when one is set; otherwise it runs on the calling thread,
     * which may be the timer thread. A false result also closes the connection once the callback
     * is dispatched or skipped.
     */
    protected synchronized void notifyIsPreparedForInteraction(final boolean value) {
        if (mIsPreparedForInteraction == null) {
            mIsPreparedForInteraction = value;
            Log.i(LOG_TAG, "notifyIsPreparedForInteraction() " + value);
            // Stops the failure timer so it cannot report a second result. Cancelling from inside
            // the timer's own task is harmless.
            mTimer.cancel();
            if (mOnPrepareCallback != null) {
                Log.i(LOG_TAG, "mOnPreparedCallback to be called");
                final Handler handler = mOnPrepareCallback.getHandler();
                if (value) {
                    if (!sShouldSkipWait) {
                        try {
                            // wait() releases this monitor for up to 5 seconds, so other
                            // synchronized methods on this connection can run during the pause. An
                            // interruption ends the pause early and is only printed.
                            wait(GET_TIME_TO_DEVICE_TO_GET_READY_MS);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (handler != null)
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                mOnPrepareCallback.onReady(SgBtConnection.this);
                            }
                        });
                    else
                        mOnPrepareCallback.onReady(this);
                } else {
                    if (handler != null)
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                mOnPrepareCallback.onFailed();
                            }
                        });
                    else
                        mOnPrepareCallback.onFailed();
                }

            } else {
                Log.i(LOG_TAG, "mOnPreparedCallback not called, because null");
            }
            // Closes on failure even when no callback was registered.
            if (!value)
                close();
        }
    }

    @Override
    public void demandClose() {
        mIsCloseDemanded.set(true);
    }
    @Override
    public boolean isCloseDemanded() { return mIsCloseDemanded.get() || isClosed(); }
    @Override public boolean isPreparedForInteraction() {
        // An undecided (null) state reads as not prepared.
        return mIsPreparedForInteraction != null && mIsPreparedForInteraction;
    }

    @Override
    public boolean isReadyForSync(DeviceInfo deviceInfo) {
        // Only these three device types have their mode checked; every other type is treated as
        // ready. A missing mode also counts as ready.
        if (!deviceRecognizer.type.isAny(DeviceType.TOUCH1, DeviceType.LX5, DeviceType.LX2)) {
            return true;
        }
        final DeviceMode deviceMode = deviceInfo.getDeviceMode();
        return deviceMode == null || deviceMode == DeviceMode.SYNC;
    }

    @Override
    protected void writeFile(final FileType fileType, final InputStream s) throws DeviceInteractionException, StoppedSyncNotification {
        // The whole stream is buffered in memory because the header needs the total length and the
        // CRC before any data is sent.
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final byte[] buffer = new byte[16384];
        int readBytes;
        try {
            while ((readBytes = s.read(buffer, 0, buffer.length)) != -1) {
                baos.write(buffer, 0, readBytes);
            }
        } catch (IOException e) {
            throw new DeviceInteractionException("Cannot read the file to write", e);
        }
        try {
            baos.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        final byte[] data = baos.toByteArray();
        writeFile(fileType, data);
    }

    @Override
    protected void writeFile(final FileType fileType, final byte[] data) throws DeviceInteractionException, StoppedSyncNotification {
        // Header layout: byte 0 holds the command, set by writeCommand; byte 1 the file type;
        // bytes 2-5 the data length; bytes 6-7 the CRC16 of all data; bytes 8-9 the chunk count
        // from DataSplitter.
        final DataBlock dataBlock = createDataBlock();
        final Crc16 crc16 = new Crc16();
        crc16.add(data);
        final DataSplitter dataSplitter = new DataSplitter(data.length, mWriteFileBlockSize);
        dataBlock.writeUint8(1, fileType.value);
        dataBlock.writeUint32(2, data.length);
        dataBlock.writeUint16(6, crc16.getValue());
        dataBlock.writeUint16(8, dataSplitter.blocksCount);
        // A close is checked before each phase, so a demanded stop surfaces as
        // StoppedSyncNotification instead of a transport error.
        if (isCloseDemanded()) throw new StoppedSyncNotification();
        Log.v(LOG_TAG, "Write File Header");
        writeCommand(dataBlock, TransferCommands.SEND_FILE_HEADER);
        checkStatusResponse();
        if (isCloseDemanded()) throw new StoppedSyncNotification();
        // The same block object is erased and reused to send the data-start command, which is
        // acknowledged before any chunk goes out.
        dataBlock.erase();
        writeCommand(dataBlock, TransferCommands.SEND_FILE_DATA);
        checkStatusResponse();
        Log.v(LOG_TAG, "Write packets : " + dataSplitter.blocksCount);
        int sentNumberBytes = 0;
        try {
            // Chunks are written as raw bytes straight from the data array, not wrapped in
            // DataBlocks. No status is read between chunks.
            for (int i = 0; i < dataSplitter.blocksCount; i++) {
                final int blockSize = dataSplitter.getActualBlockSize(i);
                final int offset = dataSplitter.getBlockOffset(i);
                // Progress is the offset before this chunk is sent, so the first report is 0 and
                // the last report stays below 1.
                publishProgress(1f * dataSplitter.getBlockOffset(i) / data.length);
                if (isCloseDemanded()) {
                    throw new StoppedSyncNotification();
                }
                write(data, offset, blockSize);

                sentNumberBytes += blockSize;
            }
        } catch (final Throwable thr) {
            if (StoppedSyncNotification.class.isInstance(thr)) {
                throw thr;
            }
            throw new FileTransmitException(sentNumberBytes, thr);
        }
        if (isCloseDemanded()) throw new StoppedSyncNotification();
        // Pauses 250 ms before polling the transfer status, which can then retry for about two
        // minutes.
        delay(250);

        checkRequestStatus();
    }

    /**
     * Stops right after the header when its size is 0, without sending the data command. Otherwise
     * it reads exactly getPackets() blocks and appends each block's data. Progress is
     * (i+1)/packets; for example, 4 packets report 0.25, 0.5, 0.75 and 1.0.
     */
    private void readFile(int headerCommand, FileType fileType, int dataCommand, File file) throws StoppedSyncNotification, DeviceInteractionException {
        final FileHeader fileHeader = readHeader(headerCommand, fileType);
        file.setHeader(fileHeader);
        Log.d(LOG_TAG, "File header: " + fileHeader);
        if (fileHeader.getSize() == 0) {
            Log.d(LOG_TAG, "Empty file - exit.");
            return;
        }
        writeCommand(dataCommand);
        final int packets = fileHeader.getPackets();
        for (int i = 0; i < packets; i++) {
            final DataBlock dataBlock = readBlock();
            publishProgress(1f * (i + 1) / packets);
            file.addData(dataBlock.data);
        }
    }

    /**
     * The request carries the header command in byte 0 and the file type in byte 1. The reply is
     * taken to be whichever block is next in the queue.
     */
    private FileHeader readHeader(int headerCommand, FileType fileType) throws DeviceInteractionException, StoppedSyncNotification {
        final DataBlock fileHeaderRequest = createDataBlock();
        fileHeaderRequest.writeUint8(0, headerCommand);
        fileHeaderRequest.writeUint8(1, fileType.value);
        writeBlock(fileHeaderRequest);
        final DataBlock answerHeader = readBlock();
        Log.d(LOG_TAG, "File header: " + PrintException.printBinary(answerHeader.data));
        final FileHeader fileHeader = new FileHeader();
        fileHeader.setHeader(answerHeader);
        return fileHeader;
    }

    /**
     * Encodes the raw file bytes as Base64 with no line breaks.
     */
    private synchronized String readBase64File(int headerCommand, FileType fileType, int dataCommand) throws StoppedSyncNotification, DeviceInteractionException {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        readFile(headerCommand, fileType, dataCommand, new File(bos));
        return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
    }

    @Override
    public synchronized DeviceInfo readDeviceInfo() throws DeviceInteractionException, StoppedSyncNotification {
        final DeviceInfo deviceInfo = new DeviceInfo();
        readFile(TransferCommands.READ_DEVICE_INFO_HEADER, FileType.DeviceInfo, TransferCommands.READ_DEVICE_INFO, deviceInfo);
        return deviceInfo;
    }

    @Override
    public void sendStepError(int stepIntValue) throws DeviceInteractionException {
        // Devices with one-byte status report a step failure as the fixed SYNC_STEPFAIL value
        // through updateStatus; other devices use the inherited handling.
        if (deviceRecognizer.statusOneByte()) {
            updateStatus(SYNC_STEPFAIL);
        } else {
            super.sendStepError(stepIntValue);
        }
    }

    @Override
    public void updateStatus(int stepIntValue) throws DeviceInteractionException {
        // Sending status on a closed connection is a programming error here, not a device error.
        if (isClosed()) throw new IllegalStateException("Should not be isClosed()");
        final DataBlock dataBlock = createDataBlock();
        // On one-byte devices, values of 256 or more are sent as value minus 10000 in byte 1; for
        // example, 10005 goes out as 5. All other values are written as 16 bits starting at byte
        // 1.
        if (deviceRecognizer.statusOneByte() && stepIntValue >= 256)
            dataBlock.writeUint8(1, stepIntValue - 10000); // one-byte status
        else
            dataBlock.writeUint16(1, stepIntValue);
        writeCommand(dataBlock, TransferCommands.SEND_STATUS);
    }

    @Override
    public synchronized void checkDeviceStatus() throws DeviceInteractionException, StoppedSyncNotification {
        // Retries the device-status request under the same rules as checkStatusWithWaiting.
        checkStatusWithWaiting(TransferCommands.REQUEST_DEVICE_STATUS);
    }

    @Override
    public synchronized void checkRequestStatus() throws DeviceInteractionException, StoppedSyncNotification {
        Log.v(LOG_TAG, "Request and check status");
        checkStatusWithWaiting(TransferCommands.REQUEST_TRANSFER_STATUS);
    }

    @Override
    public synchronized String readCourses() throws DeviceInteractionException, StoppedSyncNotification {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        final File file = new File(bos);
        readFile(TransferCommands.REQUEST_COURSE_HEADER, FileType.CourseList, TransferCommands.REQUEST_COURSE_LIST_DATA, file);
        // The course list is returned as text decoded with the platform default charset, unlike
        // the other files, which are returned as Base64.
        return bos.toString();
    }

    @Override
    public synchronized String readLogs() throws DeviceInteractionException, StoppedSyncNotification {
        return readBase64File(TransferCommands.READ_LOGS_FILE_HEADER, FileType.Logs, TransferCommands.READ_LOGS_FILE);
    }

    @Override
    public synchronized String readPreferences() throws DeviceInteractionException, StoppedSyncNotification {
        return readBase64File(TransferCommands.READ_PREFERENCES_FILE_HEADER, FileType.Preferences, TransferCommands.READ_PREFERENCES_FILE);
    }

    @Override
    public synchronized String readRounds() throws DeviceInteractionException, StoppedSyncNotification {
        return readBase64File(TransferCommands.READ_ROUNDS_FILE_HEADER, FileType.Rounds, TransferCommands.READ_ROUNDS_FILE);
    }

    @Override
    public synchronized void resetRounds() throws DeviceInteractionException, StoppedSyncNotification {
        Log.v(LOG_TAG, "Sending reset rounds command");
        // No status response is read after this command.
        writeCommand(TransferCommands.RESET_ROUNDS);
    }

    @Override
    public synchronized String readUserCourses() throws DeviceInteractionException, StoppedSyncNotification {
        return readBase64File(TransferCommands.READ_USER_COURSES_FILE_HEADER, FileType.UserCourses, TransferCommands.READ_USER_COURSES_FILE);
    }

    /**
     * An interruption only ends the sleep early and prints a stack trace; nothing is rethrown.
     */
    static protected void delay(final long milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads byte 0 of the next queued block as the status code. A code unknown to TransferStatus
     * throws with that raw code. Any known code other than Success throws with that status's own
     * code and message.
     */
    private void checkStatusResponse() throws DeviceInteractionException {
        final int i = readBlock().readUint8(0);
        TransferStatus transferStatus;
        try {
            transferStatus = TransferStatus.byCode(i);
        } catch (InvalidParameterException e) {
            throw new DeviceInteractionCodeException(i, "Unknown transfer status " + i, e);
        }
        if (transferStatus != TransferStatus.Success) {
            throw new DeviceInteractionCodeException(transferStatus.intValue, transferStatus.errorMessage);
        }
    }

    @Override
    public void sendNotification(NotificationType notificationType, String title) throws DeviceInteractionException {
        // The title is cut to 16 chars before encoding with the platform default charset, so
        // non-ASCII text can produce more than 16 bytes. Layout: start code, byte length, bytes
        // from offset 2, end code at length+2; for example, "Hi" becomes [start, 2, 'H', 'i',
        // end].
        final int maxTitleLength = 16;
        if (title.length() > maxTitleLength) title = title.substring(0, maxTitleLength);
        final byte[] data = title.getBytes();

        final DataBlock dataBlock = new DataBlock();
        dataBlock.writeUint8(0, notificationType.startingCode);
        dataBlock.writeUint8(1, data.length);
        dataBlock.setBytes(data, 0, 2, data.length);
        dataBlock.writeUint8(data.length + 2, notificationType.endingCode);

        writeBlock(dataBlock);
    }

    static protected int getDelayAfterWrite(Context context, String key, int defaultId) {
        final String defaultValue = context.getString(defaultId);
        Log.d(LOG_TAG, "Default delay value is " + defaultValue);
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // defaultId is a string resource id. The stored or default string must parse as an
        // int, or NumberFormatException is thrown.
        final int delayAfterWriteBlock = Integer.parseInt(sharedPref.getString(key, defaultValue));
        Log.d(LOG_TAG, "Actually delay will be " + delayAfterWriteBlock);
        return delayAfterWriteBlock;
    }

    /**
     * Does nothing while no listener is set.
     */
    private synchronized void publishProgress(float percent) {
        if (mProgressListener != null) mProgressListener.onProgress(percent);
    }

    @Override
    public abstract String getDeviceTag();

    /**
     * Locks this object first and then the queue lock. enqueueIncomingBlock takes only the queue
     * lock, so incoming blocks can still be added while a reader holds this object. It waits at
     * most once. If the queue is still empty after a timeout or an early wake-up, it throws rather
     * than waiting again.
     */
    private synchronized DataBlock readBlock() throws DeviceInteractionException {
        try {
            final DataBlock result;

            synchronized (mWaitForRead) {
                if (mIncoming.isEmpty()) {
                    mWaitForRead.wait(WAIT_RESPONSE_FROM_DEVICE_MS);
                }

                result = mIncoming.poll();

                if (result == null) {
                    final String message = String.format(Locale.US, "Device did not send an expected block of data within %1$.1f seconds", WAIT_RESPONSE_FROM_DEVICE_MS / 1000f);
                    Log.e(LOG_TAG, message);
                    throw new DeviceInteractionException(message);
                }
            }

            return result;
        } catch (final InterruptedException e) {
            Log.d(LOG_TAG, "No block received after timeout", e);
            throw new DeviceInteractionException("Timeout occurred during data reading", e);
        }
    }

    private void writeCommand(final int command) throws DeviceInteractionException, StoppedSyncNotification {
        writeCommand(createDataBlock(), command);
    }

    /**
     * Always overwrites byte 0 with the command, so callers keep their payload at offset 1 or
     * later.
     */
    private void writeCommand(final DataBlock dataBlock, final int command) throws DeviceInteractionException {
        dataBlock.writeUint8(0, command);
        writeBlock(dataBlock);
    }

    /**
     * Every command and header request uses a 20-byte block.
     */
    private DataBlock createDataBlock() {
        return new DataBlock(20);
    }

    protected synchronized void writeBlock(DataBlock dataBlock) throws DeviceInteractionException {
        write(dataBlock.data);
    }

    private void write(final byte[] data) throws DeviceInteractionException {
        write(data, 0, data.length);
    }

    protected abstract void write(byte[] data, int offset, int length) throws DeviceInteractionException;

    /**
     * Makes up to 120 attempts, sleeping 1000 ms between them but not after the last. CRCFail and
     * Fail abort at once; other status codes and read timeouts are retried. Since each attempt can
     * also wait 10 s in readBlock, a silent device can hold the caller for about 22 minutes before
     * the last exception is thrown.
     */
    private void checkStatusWithWaiting(final int command) throws StoppedSyncNotification, DeviceInteractionException {
        int i = 0;
        DeviceInteractionException lastException;
        do {
            try {
                writeCommand(command);
                checkStatusResponse();
                return;
            } catch (final DeviceInteractionCodeException e) {
                lastException = e;
                if (e.code == TransferStatus.CRCFail.intValue || e.code == TransferStatus.Fail.intValue) {
                    throw lastException;
                }
            } catch (final DeviceInteractionException e) {
                lastException = e;
                Log.w(LOG_TAG, "Failed to get a valid status", lastException);
            }
            if (++i < WAITING_FOR_DEVICE_STATUS_ITERATIONS_COUNT) {
                delay(WAITING_FOR_DEVICE_STATUS_DELAY / WAITING_FOR_DEVICE_STATUS_ITERATIONS_COUNT);
            }
        } while (i < WAITING_FOR_DEVICE_STATUS_ITERATIONS_COUNT);
        throw lastException;
    }

    @Override
    public synchronized LocationInfo getLocation() throws StoppedSyncNotification, DeviceInteractionException {
        // The location is parsed from whatever block arrives next after the request.
        writeCommand(TransferCommands.REQ_LOCATION_DATA);
        final DataBlock dataBlock = readBlock();
        return new LocationInfo(dataBlock);
    }

    /**
     * Drops queued blocks so that stale replies are not taken as answers to the next request.
     */
    @Override
    public synchronized void clearIncoming() {
        synchronized (mWaitForRead) {
            mIncoming.clear();
        }
    }

    /**
     * Subclasses call this from their receive path. notify() wakes one reader that is waiting in
     * readBlock.
     */
    protected void enqueueIncomingBlock(byte[] bytes) {
        synchronized (mWaitForRead) {
            final DataBlock dataBlock = new DataBlock(bytes);
            mIncoming.add(dataBlock);
            mWaitForRead.notify();
        }
    }

    /**
     * FIFO queue of received blocks, accessed only while holding mWaitForRead.
     */
    private final LinkedList<DataBlock> mIncoming = new LinkedList<>();
    private final Object mWaitForRead = new Object();

    @Override
    public void setProgressListener(ProgressListener progressListener) {
        mProgressListener = progressListener;
    }

    /**
     * Extends the base ready callback with a failure notice, which is sent on timeout, on a false
     * preparation result, or when the device type is unsupported.
     */
    public static abstract class OnPrepareCallback extends OnBasePrepareCallback<SgBtConnection> {
        public abstract void onFailed();
    }
}
