/*
 * Keeps a classic Bluetooth RFCOMM serial connection to a device. The constructor, after bonding
 * first if needed on KitKat and later, starts a connecting thread that retries connect until it
 * succeeds, the retry window ends, or close() is called. On success an interacting thread polls
 * the input stream and queues each block read, while write() sends bytes through that thread's
 * output stream and then waits the configured delay. The volatile flags mIsClosed and
 * mIsCloseCalled are shared between the caller's thread and the worker threads. When bonding is
 * needed, the connecting thread starts only after the broadcast receiver sees the bond complete.
 */
package com.valrelio.sync.device.bluetooth.classic;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.valrelio.sync.R;
import com.valrelio.sync.device.SgBtConnection;
import com.valrelio.sync.device.exceptions.DeviceInteractionException;
import com.valrelio.sync.device.parsing.DeviceMode;
import com.valrelio.sync.device.scan.DeviceRecognizer;
import com.valrelio.sync.synchronize.steps.StepIds;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Sky Touch classic bluetooth connection.
 */
public class TouchConnection extends SgBtConnection {

    /**
     * Passed to the superclass as the write buffer size, next to the delay after write that
     * getDelayAfterWrite looks up under "write_delay", with a resource default.
     */
    public static final int WRITE_BUFFER_SIZE = 1024;

    // Serial Port Profile UUID
    static final UUID SG_SERVICE_ID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private static final String LOG_TAG = TouchConnection.class.getSimpleName();

    /**
     * Failed connects are retried with a 5000 ms pause until 30000 ms have passed since the first
     * try, or close() is called. If each connect fails at once, that gives at most six attempts.
     */
    private static final int CONNECT_RETRY_PERIOD = 5000;
    private static final int CONNECT_RETRY_TIME = 30000;

    /**
     * helper object to handle bonding.  When a non-bounded device is detected, create bonding and
     * do not open socket.
     */
    private PairingHelper mPairingHelper;

    /**
     * Assigned by manageConnectedSocket only after a connect succeeds, so it is null until then.
     */
    private InteractingThread mInteractingThread;
    /**
     * Replaced on each startConnectionThread call; close() closes the socket of whichever thread
     * is current.
     */
    private ConnectingThread mConnectingThread;

    /**
     * Filled by the interacting thread. Each block is copied before it is queued, so the next read
     * cannot overwrite it. A queued block holds just the bytes that were read.
     */
    private final byte[] mReadBuffer = new byte[20];
    /**
     * Written only by the interacting thread: first the count from available(), then the count
     * read() actually returned.
     */
    private int mReadBytes = 0;
    /**
     * Starts true; tryConnect clears it after a successful connect, and closeSocket or close()
     * sets it again. The connect loop reads it to decide whether the attempt worked.
     */
    private volatile boolean mIsClosed = true;
    /** Set by close(): the connecting thread then stops retrying. */
    private volatile boolean mIsCloseCalled = false;

    public TouchConnection(Context context, DeviceRecognizer deviceRecognizer,
                           OnPrepareCallback onPrepareCallback,
                           BluetoothDevice btDevice) {
        super(btDevice, onPrepareCallback, deviceRecognizer,
              getDelayAfterWrite(context, "write_delay", R.string.touch_write_delay_default),
              WRITE_BUFFER_SIZE);

        // Bonding is only handled from API 19 on; earlier versions try to connect straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            Log.v(LOG_TAG, "SDK >= 19. Try bond device.");

            mPairingHelper = new PairingHelper(context, btDevice);
            if (mPairingHelper.isBounded()) {
                Log.v(LOG_TAG, "Already bonded");
                startConnectionThread(btDevice);
            } else {
                Log.v(LOG_TAG, "Create bond");
                // A false result (already bonded, or bonding could not start) connects at once; on
                // true, the receiver starts the connection when bonding finishes.
                if (!mPairingHelper.createBond()) {
                    startConnectionThread(btDevice);
                }
            }

        } else {
            startConnectionThread(btDevice);
        }


    }

    @Override
    public String getDeviceTag() {
        return "TOUCH1.0";
    }

    @Override
    public Integer[] getAvailableSyncSteps() {
        return new Integer[]{StepIds.VERIFY, StepIds.MEMBERSHIP, StepIds.LOGS, StepIds.ROUNDS, StepIds.FAVORITES, StepIds.DYNAMIC_DATA};
    }

    public boolean isReadyForSync(DeviceMode deviceMode) {
        // Sync is allowed only when the device reports SYNC mode.
        return DeviceMode.SYNC == deviceMode;
    }

    @Override
    public boolean isClosed() {
        return mIsClosed;
    }

    @Override
    public synchronized void close() {
        Log.i(LOG_TAG, "ClassicBtConnection.close()");
        if (mPairingHelper != null) {
            mPairingHelper.close();
        }

        // The socket is closed whether it is open or still connecting, and no retry follows.
        // mIsClosed is set either way, so isClosed reports true after close().
        mIsCloseCalled = true;
        if (mConnectingThread != null) {
            // Closing the socket during a blocking connect makes it throw, and the loop then sees
            // mIsCloseCalled and stops, reporting failure.
            mConnectingThread.closeSocket();
        }
        mIsClosed = true;
    }

    @Override
    protected synchronized void write(byte[] data, int offset, int count)
            throws DeviceInteractionException {
        // Refuses to write unless the base class reports the connection prepared;
        // manageConnectedSocket notifies readiness only after mInteractingThread is assigned.
        if (!isPreparedForInteraction())
            throw new DeviceInteractionException("Classic bluetooth is not prepared for writing");

        try {
            mInteractingThread.write(data, offset, count);
        } catch (IOException e) {
            throw new DeviceInteractionException("Cannot write block to bluetooth device", e);
        }
        // Every write is followed by a sleep of mDelayAfterWrite, and because the method is
        // synchronized, the next write also waits out that delay.
        delay(mDelayAfterWrite);
    }

    /**
     * Called from the constructor or from the bond receiver; each call creates a new
     * ConnectingThread.
     */
    private void startConnectionThread(BluetoothDevice device) {
        mConnectingThread = new ConnectingThread(device);
        mConnectingThread.start();
    }

    /**
     * Runs on the connecting thread. It assigns mInteractingThread before notifying readiness, so
     * a write triggered by that notification finds the stream.
     */
    private synchronized void manageConnectedSocket(BluetoothSocket socket) {
        mInteractingThread = new InteractingThread(socket);
        mInteractingThread.start();

        Log.v(LOG_TAG, "before notifyIsPreparedForInteraction");
        notifyIsPreparedForInteraction();
    }


    private class InteractingThread extends Thread {
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;

        public InteractingThread(BluetoothSocket socket) {
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            // Get the BluetoothSocket input and output streams
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                // A stream failure becomes an unchecked exception on the connecting thread, which
                // ends that thread.
                throw new RuntimeException("Cannot create stream for connection");
            }

            mmInStream = tmpIn;
            mmOutStream = tmpOut;
        }

        public void run() {
            // Busy-polls available() without sleeping and calls read only when bytes are waiting.
            // If 35 bytes are available, read returns at most 20 (the buffer size), and the rest
            // comes on later passes.
            while (true) {
                try {
                    mReadBytes = mmInStream.available();
                    if (mReadBytes != 0) {
                        mReadBytes = mmInStream.read(mReadBuffer);

                        // The copy is sized to the bytes read, so a 7-byte read queues a 7-element
                        // array.
                        enqueueIncomingBlock(Arrays.copyOf(mReadBuffer, mReadBytes));
                    }
                } catch (IOException e) {
                    // Any I/O error ends the loop and the thread; nothing restarts reading.
                    break;
                }
            }
        }

        /* Sends data to the remote device */
        public void write(byte[] bytes, int offset, int length) throws IOException {
            mmOutStream.write(bytes, offset, length);
        }
    }

    private class ConnectingThread extends Thread {
        private final BluetoothDevice mmDevice;
        private BluetoothSocket mmSocket;

        public ConnectingThread(BluetoothDevice device) {
            mmDevice = device;
            BluetoothSocket tmp = null;

            // Get a BluetoothSocket for a connection with the
            // given BluetoothDevice
            try {
                // A creation failure propagates as an unchecked exception to whoever called
                // startConnectionThread.
                tmp = device.createRfcommSocketToServiceRecord(SG_SERVICE_ID);
            } catch (IOException e) {
                throw new RuntimeException("Cannot create socket to classic bluetooth device", e);
            }
            mmSocket = tmp;
        }

        public void run() {

            // Success is read from mIsClosed, which tryConnect clears only after connect returns.
            long startTime = System.currentTimeMillis();
            do {
                tryConnect();

                if (!mIsClosed)
                    break; // perfect
                else
                    delay(CONNECT_RETRY_PERIOD);
            } while (!mIsCloseCalled && (System.currentTimeMillis() - startTime) < CONNECT_RETRY_TIME);

            // Only failure is reported here; success was already signalled by
            // manageConnectedSocket inside tryConnect.
            if (mIsClosed)
                notifyIsPreparedForInteraction(false); // failed
        }

        public void closeSocket() {
            try {
                mmSocket.close();
                // The flag is set only if close succeeds; on IOException the error is logged and
                // the flag is left unchanged.
                mIsClosed = true;
            } catch (IOException e) {
                Log.w(LOG_TAG, "Exception during close socket. " + e.getMessage());
            }
        }

        private void tryConnect() {
            try {
                // Connect the device through the socket. This will block
                // until it succeeds or throws an exception
                mmSocket.connect();
                mIsClosed = false;

                // Do work to manage the connection (in a separate thread)
                manageConnectedSocket(mmSocket);
            } catch (IOException connectException) {
                // If creating the new socket fails, mmSocket stays the closed one, and the
                // remaining attempts fail until the window ends.
                connectException.printStackTrace();
                // Unable to connect; close the socket and take a fresh one for the next try
                closeSocket();
                try {
                    mmSocket = mmDevice.createRfcommSocketToServiceRecord(SG_SERVICE_ID);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Registers for bond broadcasts only when the device is not yet bonded; the receiver starts
     * the connecting thread once bonding completes.
     */
    private class PairingHelper {
        private final Context mContext;
        private final BluetoothDevice mDevice;
        private boolean mNeedUnregister;

        private final BroadcastReceiver mPairReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                    // Integer.MIN_VALUE matches no bond state, so an intent without these extras
                    // causes no action.
                    int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, Integer.MIN_VALUE);
                    int prevState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, Integer.MIN_VALUE);
                    // Only the BONDING to BONDED transition starts a connection; the other cases
                    // just log.
                    if (state == BluetoothDevice.BOND_BONDED && prevState == BluetoothDevice.BOND_BONDING) {
                        Log.v(LOG_TAG, "Paired. Start connection thread");
                        startConnectionThread(mDevice);

                    } else if (state == BluetoothDevice.BOND_NONE && prevState == BluetoothDevice.BOND_BONDED) {
                        Log.v(LOG_TAG, "UnPaired. No action performed.");
                    }
                } else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
                    Log.v(LOG_TAG, "BluetoothDevice.ACTION_PAIRING_REQUEST.   No action performed.");
                }
            }
        };

        public PairingHelper(Context context, BluetoothDevice device) {
            mContext = context;
            mDevice = device;
            mNeedUnregister = false;

            if (!isBounded()) {
                IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
                filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);

                // mNeedUnregister records the registration, so close() unregisters only a receiver
                // that was registered.
                context.registerReceiver(mPairReceiver, filter);

                mNeedUnregister = true;
            }
        }

        public boolean isBounded() {
            return mDevice.getBondState() == BluetoothDevice.BOND_BONDED;
        }

        public boolean createBond() {
            if (!isBounded()) {
                // Returns the platform's result, which is true when the bonding process started.
                return mDevice.createBond();
            } else {
                return false;
            }
        }

        public void close() {
            try {
                // Errors from unregistering are swallowed, so the connection's close() still goes
                // on to close the socket.
                if (mNeedUnregister)
                    mContext.unregisterReceiver(mPairReceiver);
            } catch (Exception ex) {
            }
        }
    }
}
