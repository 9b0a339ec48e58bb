/*
 * Drives a request/response protocol with a Bluetooth device using 20-byte command blocks.
 * Subclasses supply the raw write and close logic, and pass each received packet to
 * enqueueIncomingBlock, where readBlock takes them in order. A file read sends a header command
 * with a file type and parses the reply's size and packet count; readFile then sends the data
 * command and collects that many blocks. A file write sends a header with length, CRC16 and block
 * count, waits for a status reply, announces the data, streams chunks and then polls the transfer
 * status. The preparation result goes to OnPrepareCallback once, from a subclass call to
 * notifyIsPreparedForInteraction or from a 25-second timer that reports failure and closes.
 */
package com.valrelio.sync.device;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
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
import com.valrelio.sync.progress.ProgressListener;
import com.valrelio.sync.progress.ProgressTrackable;
import com.valrelio.sync.synchronize.StoppedSyncNotification;
import com.valrelio.sync.utils.Crc16;
import com.valrelio.sync.utils.DataSplitter;
import com.valrelio.sync.utils.diagnostics.PrintException;

import java.io.ByteArrayOutputStream;
import java.security.InvalidParameterException;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class SgBtConnectionOld implements
        ProgressTrackable,
        SgSyncCodes {

    public static final int WAITING_FOR_DEVICE_STATUS_DELAY = 1000 * 120;
    /**
     * Number of attempts in checkStatusWithWaiting; with 119 one-second pauses and up to 10 s per
     * reply wait, polling can last about 1,319 s at most.
     */
    public static final int WAITING_FOR_DEVICE_STATUS_ITERATIONS_COUNT = 120;
    /**
     * Delay of the constructor's timer: if no preparation result arrives within 25 s, the timer
     * reports failure.
     */
    public static final int WAITING_FOR_DEVICE_READY_TO_INTERACTION_DELAY = 1000 * 25;
    public static final int GET_TIME_TO_DEVICE_TO_GET_READY_MS = 1000 * 5;
    /**
     * Static, so setting it affects every connection: when true, a successful preparation calls
     * onReady without the 5-second pause.
     */
    public static boolean sShouldSkipWait = false;
    /**
     * Longest time readBlock waits for an incoming block before failing.
     */
    private static final long WAIT_RESPONSE_FROM_DEVICE_MS = 1000 * 10;
    private static final String LOG_TAG = SgBtConnectionOld.class.getSimpleName();
    private final AtomicBoolean mIsCloseDemanded = new AtomicBoolean(false);
    /**
     * Received blocks in arrival order, guarded by mWaitForRead, which producers notify and
     * readBlock waits on.
     */
    private final LinkedList<DataBlock> mIncoming = new LinkedList<>();
    private final Object mWaitForRead = new Object();
    private final BluetoothDevice mBluetoothDevice;
    private final OnPrepareCallback mOnPrepareCallback;
    public final DeviceRecognizer deviceInfo;
    private final Timer mTimer;
    protected int mDelayAfterWrite;
    /**
     * Null until the first preparation result, then fixed; the null check in
     * notifyIsPreparedForInteraction turns later results, including a late timer firing, into
     * no-ops.
     */
    private Boolean mIsPreparedForInteraction;
    private ProgressListener mProgressListener;
    /**
     * Chunk size for the data phase of writeFile, separate from the 20-byte command blocks.
     */
    private final int mWriteFileBlockSize;

    public BluetoothDevice getBluetoothDevice() {
        return mBluetoothDevice;
    }

    /**
     * Starts the preparation timeout at once, so a subclass must call
     * notifyIsPreparedForInteraction within 25 s of construction or the connection reports failure
     * and closes.
     */
    public SgBtConnectionOld(
            BluetoothDevice btDevice,
            OnPrepareCallback callback,
            DeviceRecognizer deviceInfo,
            int delayAfterWrite,
            int writeFileBlockSize) {
        super();
        mBluetoothDevice = btDevice;
        mOnPrepareCallback = callback;
        this.deviceInfo = deviceInfo;
        mDelayAfterWrite = delayAfterWrite;
        mWriteFileBlockSize = writeFileBlockSize;
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                notifyIsPreparedForInteraction(false);
            }
        }, WAITING_FOR_DEVICE_READY_TO_INTERACTION_DELAY);

    }

    /**
     * True either after demandClose or once the subclass reports the transport closed; long
     * transfers check this between steps.
     */
    public boolean isCloseDemanded() {
        return mIsCloseDemanded.get() || isClosed();
    }

    /**
     * Only sets a flag; running transfers stop at their next isCloseDemanded check by throwing
     * StoppedSyncNotification.
     */
    public void demandClose() {
        mIsCloseDemanded.set(true);
    }

    public abstract boolean isClosed();

    public abstract void close();

    protected synchronized void notifyIsPreparedForInteraction() {
        notifyIsPreparedForInteraction(true);
    }

    /**
     * Only the first call has an effect: it records the result and cancels the timer. Callbacks
     * are posted to the callback's Handler when one is set; otherwise they run on the calling
     * thread, which may be the timer thread.
     */
    protected synchronized void notifyIsPreparedForInteraction(final boolean success) {
        if (mIsPreparedForInteraction == null) {
            mIsPreparedForInteraction = success;
            Log.i(LOG_TAG, "notifyIsPreparedForInteraction() " + success);
            // Cancelling the timer stops the 25-second timeout from reporting a failure after a
            // success.
            mTimer.cancel();
            if (mOnPrepareCallback != null) {
                Log.i(LOG_TAG, "mOnPreparedCallback to be called");
                Handler handler = mOnPrepareCallback.getHandler();
                if (success) {
                    if (!sShouldSkipWait) {
                        try {
                            // Object.wait releases this instance's monitor for up to 5 s, giving
                            // the device time before onReady while other synchronized calls can
                            // run.
                            wait(GET_TIME_TO_DEVICE_TO_GET_READY_MS);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                mOnPrepareCallback.onReady(SgBtConnectionOld.this);
                            }
                        });
                    } else {
                        mOnPrepareCallback.onReady(this);
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                mOnPrepareCallback.onFailed();
                            }
                        });
                    } else {
                        mOnPrepareCallback.onFailed();
                    }
                }
            } else {
                Log.i(LOG_TAG, "mOnPreparedCallback not called, because null");
            }
            // A failed preparation closes the connection after the failure callback has been
            // called or posted.
            if (!success) {
                close();
            }
        }
    }

    /**
     * False both before any result and after a failed one.
     */
    public synchronized boolean isPreparedForInteraction() {
        return mIsPreparedForInteraction != null && mIsPreparedForInteraction;
    }

    public abstract Integer[] getAvailableSyncSteps();

    /**
     * Costs a location request round trip to the device to learn its current mode.
     */
    public boolean isReadyForSync() throws StoppedSyncNotification, DeviceInteractionException {
        return isReadyForSync(getLocation().getMode());
    }

    /**
     * Sends SEND_STATUS with the status code in byte 1 of a 20-byte block; throws
     * IllegalStateException rather than writing to a closed connection.
     */
    public synchronized void updateStatus(int status) throws DeviceInteractionException {
        if (isClosed())
            throw new IllegalStateException("Should not be isClosed()");

        DataBlock block = createDataBlock();

        block.writeUint8(1, status);

        writeCommand(block, TransferCommands.SEND_STATUS);
    }

    @Override
    public synchronized void setProgressListener(ProgressListener listener) {
        mProgressListener = listener;
    }

    /**
     * Fills the DeviceInfo through readFile's header-then-data exchange; a zero-size header leaves
     * it with only the header set.
     */
    public synchronized DeviceInfo readDeviceInfo() throws DeviceInteractionException, StoppedSyncNotification {
        DeviceInfo rv = new DeviceInfo();
        readFile(
                TransferCommands.READ_DEVICE_INFO_HEADER,
                FileType.DeviceInfo,
                TransferCommands.READ_DEVICE_INFO,
                rv
        );
        return rv;
    }

    /**
     * Returns the rounds file as single-line Base64; an empty file yields an empty string.
     */
    public synchronized String readRounds() throws DeviceInteractionException, StoppedSyncNotification {
        return readBase64File(
                TransferCommands.READ_ROUNDS_FILE_HEADER,
                FileType.Rounds,
                TransferCommands.READ_ROUNDS_FILE
        );
    }

    public synchronized String readLogs() throws DeviceInteractionException, StoppedSyncNotification {
        return readBase64File(
                TransferCommands.READ_LOGS_FILE_HEADER,
                FileType.Logs,
                TransferCommands.READ_LOGS_FILE
        );
    }

    public synchronized String readPreferences() throws DeviceInteractionException, StoppedSyncNotification {
        return readBase64File(
                TransferCommands.READ_PREFERENCES_FILE_HEADER,
                FileType.Preferences,
                TransferCommands.READ_PREFERENCES_FILE
        );
    }

    public synchronized String readUserCourses() throws DeviceInteractionException, StoppedSyncNotification {
        return readBase64File(
                TransferCommands.READ_USER_COURSES_FILE_HEADER,
                FileType.UserCourses,
                TransferCommands.READ_USER_COURSES_FILE
        );
    }

    /**
     * Unlike the Base64 readers, decodes the course list bytes as text in the platform default
     * charset.
     */
    public synchronized String readCourses() throws DeviceInteractionException, StoppedSyncNotification {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        File file = new File(out);
        readFile(
                TransferCommands.REQUEST_COURSE_HEADER,
                FileType.CourseList,
                TransferCommands.REQUEST_COURSE_LIST_DATA,
                file
        );

        return new String(out.toByteArray());
    }

    /**
     * Synchronized so the header, data and status exchanges of one file do not interleave with
     * other commands.
     */
    public synchronized void writeMembership(byte[] membership) throws DeviceInteractionException, StoppedSyncNotification {
        writeFile(
                FileType.Membership,
                membership);
    }

    public synchronized void writeDynamicData(byte[] dynamicData) throws DeviceInteractionException, StoppedSyncNotification {
        writeFile(
                FileType.DynamicData,
                dynamicData);
    }

    public synchronized void writeCourseFavorites(byte[] data) throws DeviceInteractionException, StoppedSyncNotification {
        writeFile(
                FileType.Favorites,
                data);
    }

    /**
     * Polls REQUEST_DEVICE_STATUS until it gets Success, for up to 120 attempts.
     */
    public synchronized void checkDeviceStatus() throws DeviceInteractionException, StoppedSyncNotification {
        checkStatusWithWaiting(TransferCommands.REQUEST_DEVICE_STATUS);
    }

    public synchronized void checkRequestStatus() throws DeviceInteractionException, StoppedSyncNotification {
        Log.v(LOG_TAG, "Request and check status");
        checkStatusWithWaiting(TransferCommands.REQUEST_TRANSFER_STATUS);
    }

    /**
     * Sends a block without a command byte: byte 0 start code, byte 1 text length, then the text
     * bytes, then the end code. For "Hello": length 5, text in bytes 2–6, end code in byte 7.
     */
    public void sendNotification(NotificationType type, String text) throws DeviceInteractionException {
        // The limit of 16 counts characters; getBytes uses the platform charset, so non-ASCII text
        // can produce more than 16 bytes.
        if (text.length() > 16) {
            text = text.substring(0, 16);
        }

        DataBlock block = new DataBlock();

        byte[] textBytes = text.getBytes();

        block.writeUint8(0, type.startingCode);
        block.writeUint8(1, textBytes.length);
        block.setBytes(textBytes, 0, 2, textBytes.length);
        block.writeUint8(2 + textBytes.length, type.endingCode);

        writeBlock(block);
    }

    /**
     * Sends RESET_ROUNDS only; no status reply is read here.
     */
    public synchronized void resetRounds() throws DeviceInteractionException, StoppedSyncNotification {
        Log.v(LOG_TAG, "Sending reset rounds command");
        writeCommand(TransferCommands.RESET_ROUNDS);
    }

    /**
     * The next queued block is taken as the location reply, so clearIncoming is how earlier
     * leftover blocks get dropped first.
     */
    public synchronized LocationInfo getLocation() throws StoppedSyncNotification, DeviceInteractionException {
        writeCommand(TransferCommands.REQ_LOCATION_DATA);
        DataBlock block = readBlock();
        return new LocationInfo(block);
    }

    public synchronized void clearIncoming() {
        synchronized (mWaitForRead) {
            mIncoming.clear();
        }
    }

    /**
     * Invoked in callback to enqueue a received block of data
     *
     * @param data A block of data
     */
    protected void enqueueIncomingBlock(byte[] data) {
        // Called from the receive callback thread; takes only mWaitForRead, not the instance lock,
        // so it can add blocks while a synchronized reader waits.
        synchronized (mWaitForRead) {
            DataBlock db = new DataBlock(data);
            mIncoming.add(db);
            // Wakes the reader waiting in readBlock, if any.
            mWaitForRead.notify();
        }
    }

    /**
     * Writes the whole block, all 20 bytes for blocks from createDataBlock.
     */
    protected synchronized void writeBlock(DataBlock db) throws DeviceInteractionException {
        write(db.data);
    }

    /**
     * Transport hook: sends blockSize bytes of data starting at offset; used for both whole
     * command blocks and file chunks.
     */
    protected abstract void write(byte[] data, int offset, int blockSize) throws DeviceInteractionException;

    public abstract boolean isReadyForSync(DeviceMode mode);

    public abstract String getDeviceTag();

    /**
     * An interruption is swallowed, so the pause may end early without the caller knowing.
     */
    protected static void delay(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the delay as a string preference, falling back to the string resource defaultId;
     * Integer.parseInt throws NumberFormatException if the text is not a whole number.
     */
    protected static int getDelayAfterWrite(Context context, String key, int defaultId) {
        final String defValue = context.getString(defaultId);
        Log.d(LOG_TAG, "Default delay value is " + defValue);
        int v = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString(key, defValue));
        Log.d(LOG_TAG, "Actually delay will be " + v);
        return v;
    }

    /**
     * Uploads in four phases: SEND_FILE_HEADER with a status reply, SEND_FILE_DATA with a status
     * reply, chunks of mWriteFileBlockSize bytes, then transfer status polling. A close demand
     * aborts between phases and before each chunk.
     */
    protected void writeFile(FileType fileType, byte[] bytes) throws DeviceInteractionException, StoppedSyncNotification {
        DataBlock db = createDataBlock();

        Crc16 test = new Crc16();
        test.add(bytes);

        // The block count in the header is computed for 20-byte blocks, separately from the chunk
        // size used in the loop below.
        DataSplitter splitter32b = new DataSplitter(bytes.length, 20);

        // Header layout after the command byte: file type at 1, total length as uint32 at 2, CRC16
        // of the content at 6, 20-byte block count at 8.
        db.writeUint8(1, fileType.value);
        db.writeUint32(2, bytes.length);
        db.writeUint16(6, test.getValue());
        db.writeUint16(8, splitter32b.blocksCount);

        if (isCloseDemanded())
            throw new StoppedSyncNotification();

        Log.v(LOG_TAG, "Write File Header");
        writeCommand(db, TransferCommands.SEND_FILE_HEADER);

        // The device must answer the header with Success before data is announced; any other
        // status throws DeviceInteractionCodeException.
        checkStatusResponse();

        if (isCloseDemanded())
            throw new StoppedSyncNotification();

        // Reuses the header block with its contents erased so SEND_FILE_DATA goes out as a bare
        // command.
        db.erase();

        writeCommand(db, TransferCommands.SEND_FILE_DATA);

        checkStatusResponse();

        Log.v(LOG_TAG, "Write packets : " + splitter32b.blocksCount);
        int written = 0;
        DataSplitter splitter = new DataSplitter(bytes.length, mWriteFileBlockSize);
        try {
            for (int i = 0; i < splitter.blocksCount; ++i) {
                final int blockSize = splitter.getActualBlockSize(i);
                final int offset = splitter.getBlockOffset(i);

                // Reports the fraction sent before each chunk; with chunk offsets 0, 40 and 80 of
                // 100 bytes it reports 0, 0.4 and 0.8.
                publishProgress(splitter.getBlockOffset(i) * 1f / bytes.length);

                if (isCloseDemanded()) {
                    throw new StoppedSyncNotification();
                }

                write(bytes, offset, blockSize);
                written += blockSize;
            }
        } catch (Throwable t) {
            if (StoppedSyncNotification.class.isInstance(t))
                throw t;
            else
                throw new FileTransmitException(written, t);
        }

        if (isCloseDemanded()) {
            throw new StoppedSyncNotification();
        }

        // Gives the device a quarter second after the last chunk before transfer status is
        // requested.
        delay(250);

        checkRequestStatus();
    }

    /**
     * Waits once, up to 10 s, when the queue is empty; if it is still empty afterwards, it throws
     * rather than waiting again.
     */
    private synchronized DataBlock readBlock() throws DeviceInteractionException {
        try {
            synchronized (mWaitForRead) {
                if (mIncoming.isEmpty()) {
                    mWaitForRead.wait(WAIT_RESPONSE_FROM_DEVICE_MS);
                }
                // poll returns null on an empty queue, which marks the timeout case.
                DataBlock rv = mIncoming.poll();
                if (rv == null) {
                    final String errMsg =
                            "Device did not send an expected block of data within " +
                                    (WAIT_RESPONSE_FROM_DEVICE_MS / 1000.) +
                                    " seconds";
                    Log.e(LOG_TAG, errMsg);
                    throw new DeviceInteractionException(errMsg);
                }
                return rv;
            }
        } catch (InterruptedException e) {
            Log.d(LOG_TAG, "No block received after timeout", e);
            throw new DeviceInteractionException(
                    "Timeout occurred during data reading", e);
        }
    }

    private void write(byte[] bytes) throws DeviceInteractionException {
        write(bytes, 0, bytes.length);
    }

    /**
     * Sends the command and reads its status up to 120 times, pausing 1 s between tries. Transport
     * errors and statuses other than CRCFail and Fail are retried; the last error is thrown if no
     * attempt succeeds.
     */
    private void checkStatusWithWaiting(int command) throws StoppedSyncNotification, DeviceInteractionException {
        int nLoops = 0;
        DeviceInteractionException error;
        do {
            try {
                writeCommand(command);
                checkStatusResponse();
                return;
            } catch (DeviceInteractionCodeException e) {
                error = e;
                // we have received status code
                // this means that we should not try to get status anymore
                if (e.code == TransferStatus.CRCFail.intValue ||
                        e.code == TransferStatus.Fail.intValue) {
                    throw error;
                }
            } catch (DeviceInteractionException e) {
                // there was an issue while checking status - maybe we should check it again
                error = e;
                Log.w(LOG_TAG, "Failed to get a valid status", error);
            }
            ++nLoops;
            // Skipping the pause after the final attempt avoids a wasted second before throwing.
            if (nLoops < WAITING_FOR_DEVICE_STATUS_ITERATIONS_COUNT)
                delay(1000);
        } while (nLoops < WAITING_FOR_DEVICE_STATUS_ITERATIONS_COUNT);
        throw error;
    }

    /**
     * Reads a header, then exactly header.getPackets() data blocks, each appended to the file in
     * arrival order.
     */
    private void readFile(
            int headerCommand,
            FileType expectedFileType,
            int fileCommand,
            File file) throws StoppedSyncNotification, DeviceInteractionException {
        FileHeader header = readHeader(headerCommand, expectedFileType);
        file.setHeader(header);

        Log.d(LOG_TAG, "File header: " + header);

        // A zero-size file ends after the header; the data command is never sent.
        if(header.getSize() == 0){
            Log.d(LOG_TAG, "Empty file - exit.");
            return;
        }

        writeCommand(fileCommand);

        int blocksCount = header.getPackets();
        for (int i = 0; i < blocksCount; ++i) {
            DataBlock block = readBlock();

            // Progress after each block: with 4 packets it reports 0.25, 0.5, 0.75 and 1.0.
            publishProgress((i + 1.f) / blocksCount);

            file.addData(block.data);
        }
    }

    /**
     * Header requests carry the file type in byte 1 next to the command; the reply block is parsed
     * into the FileHeader.
     */
    private FileHeader readHeader(int headerCommand, FileType fileType)
            throws DeviceInteractionException, StoppedSyncNotification {

        DataBlock send = createDataBlock();
        send.writeUint8(0, headerCommand);
        send.writeUint8(1, fileType.value);

        writeBlock(send);

        DataBlock got = readBlock();

        Log.d(LOG_TAG, "File header: " + PrintException.printBinary(got.data));

        FileHeader rv = new FileHeader();
        rv.setHeader(got);
        return rv;
    }

    private synchronized String readBase64File(int headerCommand, FileType fileType, int fileCommand) throws StoppedSyncNotification, DeviceInteractionException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        File file = new File(out);
        readFile(headerCommand, fileType, fileCommand, file);

        byte[] bytes = out.toByteArray();
        // NO_WRAP keeps the Base64 output on one line.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    private void writeCommand(int cmd) throws DeviceInteractionException, StoppedSyncNotification {
        DataBlock db = createDataBlock();
        writeCommand(db, cmd);
    }

    /**
     * The command code goes in byte 0, overwriting whatever the caller left there.
     */
    private void writeCommand(DataBlock db, int cmd) throws DeviceInteractionException {
        db.writeUint8(0, cmd);
        writeBlock(db);
    }

    /**
     * Treats byte 0 of the next incoming block as a transfer status; a code unknown to
     * TransferStatus is raised with its raw value so callers can still inspect it.
     */
    private void checkStatusResponse() throws DeviceInteractionException {
        final int transferCode = readBlock().readUint8(0);
        TransferStatus response;
        try {
            response = TransferStatus.byCode(transferCode);
        } catch (InvalidParameterException e) {
            throw new DeviceInteractionCodeException(
                    transferCode,
                    "Unknown transfer status " + transferCode,
                    e);
        }
        if (response != TransferStatus.Success) {
            throw new DeviceInteractionCodeException(response.intValue, response.errorMessage);
        }

    }

    /**
     * Command, header and status request blocks are all this fixed 20-byte size.
     */
    private DataBlock createDataBlock() {
        return new DataBlock(20);
    }

    /**
     * Synchronized with setProgressListener so a changed listener is seen by the transfer thread.
     */
    private synchronized void publishProgress(float progress) {
        if (mProgressListener != null) {
            mProgressListener.onProgress(progress);
        }
    }

    /**
     * Receives the single preparation result; setting a Handler moves onReady and onFailed onto
     * that Handler's thread.
     */
    public abstract static class OnPrepareCallback {
        private Handler mHandler;

        public Handler getHandler() {
            return mHandler;
        }

        public void setHandler(Handler handler) {
            mHandler = handler;
        }

        public abstract void onReady(SgBtConnectionOld connection);

        public abstract void onFailed();
    }
}
