/*
 * Repeatedly polls nearby Bluetooth devices and a server to decide when to start device
 * synchronization. Each pass of go() first runs deviceSyncCheck(), which scans bonded and LE
 * devices, keeps syncable ones, connects to each, records the online ones by ESN, and starts a
 * sync when a device is registered, ready and holds pending data. It then runs webSyncCheck(),
 * which asks the MMS service which online devices the customer may sync and which need it. The
 * server check refreshes the registered-device list that the device check relies on, so no device
 * passes the device check until one server query succeeds. Devices that raised errors are skipped
 * for two minutes.
 */
package com.valrelio.sync.service;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.valrelio.sync.device.BtUtils;
import com.valrelio.sync.device.SgBtConnection;
import com.valrelio.sync.device.SgBtConnectionFactory;
import com.valrelio.sync.device.bluetooth.SynchronousValreLioCompatibleBluetoothDevicesScanner;
import com.valrelio.sync.device.exceptions.DeviceInteractionException;
import com.valrelio.sync.device.scan.DeviceRecognizer;
import com.valrelio.sync.mms.MmsException;
import com.valrelio.sync.mms.MmsService;
import com.valrelio.sync.mms.parsing.PendingSyncInfo;
import com.valrelio.sync.synchronize.StoppedSyncNotification;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Poller {
    /**
     * Starting gap between server checks, in milliseconds; it is replaced by the smallest polling
     * interval the server reports.
     */
    public static final int DEFAULT_DELAY_MS = 30000;
    /**
     * Pause between the device check and the server check within one loop pass.
     */
    private static final long DELAY_BETWEEN_SCANS_MS = 5000;
    /**
     * How long a device that raised an error is left out of connection attempts.
     */
    private static final long TWO_MINUTES_MILLISECONDS = 120000;

    private final Context mContext;
    private final MmsService mMmsService;
    private final SyncService.SynchronizationRunner mSynchronizationRunner;

    private final SynchronousValreLioCompatibleBluetoothDevicesScanner mScanner;
    /**
     * Time of each device's last error, in epoch milliseconds; entries are removed lazily by
     * wasErrorLastTwoMinutes once they are two minutes old.
     */
    private final AbstractMap<BluetoothDevice, Long> mLastErrorsMarks = new HashMap<>();
    /**
     * Maps ESN to device for devices that answered a connection in the latest scan; the whole map
     * is replaced on each deviceSyncCheck.
     */
    private Map<String, BluetoothDevice> mOnlineDevices;
    /**
     * Minimum gap between server queries, in milliseconds, compared against the current time minus
     * mLastServerCheckTime.
     */
    private long mDelayBetweenServerChecks;
    /**
     * Epoch millis of the last successful server query; the starting value of 0 makes the first
     * check due at once.
     */
    private long mLastServerCheckTime;
    private int mCustomerId;
    /**
     * Volatile so that a stop request from another thread is seen; it is only tested between loop
     * passes, so a running pass finishes first.
     */
    private volatile boolean mIsStopped;
    /**
     * Online devices the server allows to sync for this customer; rebuilt on each successful
     * server query and empty before the first one.
     */
    private List<BluetoothDevice> mOnlineDevicesRegisteredToCustomer;

    /**
     * Volatile because the listener can be swapped from another thread; log() reads it on every
     * call.
     */
    private volatile PollingProgressListener mPollingProgressListener;

    public Poller(Context context, MmsService mmsService, SyncService.SynchronizationRunner synchronizationRunner) {
        mContext = context;
        mMmsService = mmsService;
        mSynchronizationRunner = synchronizationRunner;
        mScanner = new SynchronousValreLioCompatibleBluetoothDevicesScanner(context);
        mOnlineDevices = new HashMap<>();
        mDelayBetweenServerChecks = DEFAULT_DELAY_MS;
        mLastServerCheckTime = 0;
        mOnlineDevicesRegisteredToCustomer = new LinkedList<>();
    }

    public void setProgressPublisher(PollingProgressListener pollingProgressListener) {
        mPollingProgressListener = pollingProgressListener;
    }

    public void setCustomerId(int customerId) {
        this.mCustomerId = customerId;
    }

    public void setStopped(boolean stopped) {
        mIsStopped = stopped;
    }

    /**
     * Runs on the caller's thread until setStopped(true) is called, and needs a positive customer
     * id set beforehand or it throws IllegalStateException.
     */
    public void go() throws StoppedSyncNotification {
        if (this.mCustomerId <= 0) {
            throw new IllegalStateException("mCustomerId <= 0");
        }

        while (!mIsStopped) {
            deviceSyncCheck();
            try {
                // An interrupt only ends the pause early; the loop carries on unless it has been
                // stopped.
                Thread.sleep(DELAY_BETWEEN_SCANS_MS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            webSyncCheck();
        }
    }

    private long getLastServerCheckTime() {
        return mLastServerCheckTime;
    }



    /**
     * Returns true only when the device is on the server-approved list, its device info says it is
     * ready for sync, and that info reports pending data. A DeviceInteractionException marks the
     * device as failed, so it is skipped for two minutes, and yields false.
     */
    private boolean ifShouldRunSync(SgBtConnection connection) throws StoppedSyncNotification {
        try {
            if (!isDeviceRegisteredToCustomer(connection.getBluetoothDevice())) {
                log().notRegisteredToCustomer(connection.getBluetoothDevice());
                return false;
            }
            if (!connection.isReadyForSync(connection.readDeviceInfo())) {
                log().notInSyncMode(connection.getBluetoothDevice());
                return false;
            }
            boolean hasAnyPendingData = connection.readDeviceInfo().hasAnyPendingData();
            log().isDeviceInfoSyncDemand(connection.getBluetoothDevice(), hasAnyPendingData);
            return hasAnyPendingData;
        } catch (DeviceInteractionException e) {
            e.printStackTrace();
            markError(connection.getBluetoothDevice(), e);
            return false;
        }
    }


    private boolean isDeviceRegisteredToCustomer(BluetoothDevice device) {
        return mOnlineDevicesRegisteredToCustomer.contains(device);
    }

    private Collection<String> getOnlineDevicesEsns() {
        return mOnlineDevices.keySet();
    }

    /**
     * Example: an error marked at time T makes this true until T+119999 ms; at T+120000 or later
     * the mark is removed and false is returned. Devices that were never marked return false.
     */
    private boolean wasErrorLastTwoMinutes(BluetoothDevice device) {
        Long lastErrorMark = mLastErrorsMarks.get(device);
        if (lastErrorMark != null) {
            if (System.currentTimeMillis() - lastErrorMark < TWO_MINUTES_MILLISECONDS) {
                return true;
            }
            mLastErrorsMarks.remove(device);
        }
        return false;
    }

    /**
     * The comparison is strict: with the default 30000 ms gap, a check last done at T is due from
     * T+30001.
     */
    private boolean isTimeToCheckServer() {
        return System.currentTimeMillis() - getLastServerCheckTime() > mDelayBetweenServerChecks;
    }

    private void deviceSyncCheck() throws StoppedSyncNotification {
        Set<BluetoothDevice> devices = mScanner.bondedClassicAndScannedLeDevices();
        log().bondedClassicAndScannedLeDevices(devices);

        Set<BluetoothDevice> valreLioDevices = filterValreLioDevices(devices);

        log().filteredValreLioDevices(valreLioDevices);

        // Rebuilt from scratch so that devices which stopped answering drop out; webSyncCheck
        // queries only the ESNs gathered here.
        mOnlineDevices = new HashMap<>();

        for (BluetoothDevice device : valreLioDevices) {
            log().deviceSyncCheckDevice(device);
            if (wasErrorLastTwoMinutes(device)) {
                // skip devices that failed recently
                continue;
            }
            // A null connection counts as offline. Recently failed devices skipped above also stay
            // out of the online map, so the server is not asked about them this pass.
            SgBtConnection connection = SgBtConnectionFactory.connectSynchronous(mContext, device, device.getName());
            boolean isOnline = connection != null;
            if (isOnline) {
                DeviceRecognizer recognizer = DeviceRecognizer.parse(device.getName());
                log().isOnline(device, recognizer.esn);
                // Keyed by the ESN parsed from the device name; if two names parse to the same
                // ESN, only the last device stays in the map.
                mOnlineDevices.put(recognizer.esn, device);
                if (ifShouldRunSync(connection)) {
                    log().goingToStartSync(device);
                    // This device-driven path passes null pending-sync info, while the server path
                    // passes the server's record; the connection goes to the runner and is not
                    // closed here.
                    mSynchronizationRunner.runSynchronization(connection, null);
                } else {
                    // Connections that will not be used for sync are closed right away.
                    connection.close();
                }
            } else {
                log().isOffline(device);
            }
        }
    }

    /**
     * Builds a new logger on each call. With a listener set, every hook formats a message and
     * forwards it through logInfo, and errors through logError. Without one, a no-op
     * SimplePollLogger is returned, so callers never test for null.
     */
    private SimplePollLogger log() {
        if (mPollingProgressListener != null) {
            return new SimplePollLogger() {
                @Override
                public void checkingWeb(Collection<BluetoothDevice> devices, int customerId) {
                    mPollingProgressListener.logInfo("Checking Web [customerId = " + customerId + "]" +
                            "for devices: " + BtUtils.toString(devices));
                }

                @Override
                public void registeredToCustomerAmongOnlineDevices(List<BluetoothDevice> devices) {
                    mPollingProgressListener.logInfo("Registered to Customer Among Online Devices: " + BtUtils.toString(devices));
                }

                @Override
                protected void logError(BluetoothDevice device, Exception e) {
                    mPollingProgressListener.logError(device, e);
                }

                @Override
                public void bondedClassicAndScannedLeDevices(Set<BluetoothDevice> devices) {
                    mPollingProgressListener.logInfo("Bonded Classic And Scanned LE Devices: " + BtUtils.toString(devices));
                }


                @Override
                public void filteredValreLioDevices(Set<BluetoothDevice> devices) {
                    mPollingProgressListener.logInfo("Among them filtered ValreLio devices: " + BtUtils.toString(devices));
                }


                @Override
                public void deviceSyncCheckDevice(BluetoothDevice device) {
                    mPollingProgressListener.logInfo("Checking if online: " + BtUtils.toString(device));
                }

                @Override
                public void isOnline(BluetoothDevice device, String esn) {
                    mPollingProgressListener.logInfo("Online: \n" + BtUtils.toString(device) + " with ESN: " + esn);
                }

                @Override
                protected void isOffline(BluetoothDevice device) {
                    mPollingProgressListener.logInfo("Offline: \n" + BtUtils.toString(device));
                }


                @Override
                protected void notRegisteredToCustomer(BluetoothDevice device) {
                    mPollingProgressListener.logInfo("Not Registered To Customer: \n" + BtUtils.toString(device));
                }

                @Override
                protected void notInSyncMode(BluetoothDevice device) {
                    mPollingProgressListener.logInfo("Not in Ready-To-Sync mode: \n" + BtUtils.toString(device));
                }
                @Override
                public void isDeviceInfoSyncDemand(BluetoothDevice device, boolean demand) {
                    mPollingProgressListener.logInfo(BtUtils.toString(device) + " " + (demand ? "demands" : "doesn't demand") + " sync");
                }



                @Override
                protected void goingToStartSync(BluetoothDevice device) {
                    mPollingProgressListener.logInfo("Going to start sync: \n" + BtUtils.toString(device));
                }

                @Override
                protected void isServerSyncDemand(BluetoothDevice device, boolean demand) {
                    mPollingProgressListener.logInfo("Server " + (demand ? "demands" : "doesn't demand") + " to sync device: \n" + BtUtils.toString(device));
                }


            };
        } else {
            return new SimplePollLogger();
        }
    }

    private void webSyncCheck() {
        // Nothing is asked of the server when the last scan found no online device; the registered
        // list then keeps its previous contents.
        if (getOnlineDevicesEsns().isEmpty()) {
            return;
        }
        if (isTimeToCheckServer()) {
            // Called for each allowed online device the server says needs sync. It opens a fresh
            // connection, skips devices with a recent error or that fail to connect, and hands the
            // server's pending-sync info to the runner.
            performServerPendingSyncs(new ServerPendingSyncExecutor() {
                @Override
                public void execute(BluetoothDevice device, PendingSyncInfo pendingSyncInfo) {
                    if (!wasErrorLastTwoMinutes(device)) {
                        SgBtConnection connection = SgBtConnectionFactory.connectSynchronous(mContext, device, device.getName());
                        if (connection != null) {
                            log().goingToStartSync(connection.getBluetoothDevice());
                            mSynchronizationRunner.runSynchronization(connection, pendingSyncInfo);
                        }
                    }
                }
            });

        }
    }

    /**
     * Queries the server for the online ESNs. For each record whose sync is allowed and whose ESN
     * is online, it adds the device to the registered list, runs the executor if sync is needed,
     * and tracks the smallest polling interval. When getPendingSyncInfo throws MmsException, the
     * error is logged and the check time, registered list and delay stay unchanged, so the next
     * pass retries.
     */
    private void performServerPendingSyncs(ServerPendingSyncExecutor executor) {
        try {
            log().checkingWeb(mOnlineDevices.values(), mCustomerId);
            List<PendingSyncInfo> pendingSyncInfo = mMmsService.getPendingSyncInfo(getOnlineDevicesEsns(), mCustomerId);
            // Stamped only after a successful query, so a failed query does not push back the next
            // attempt.
            mLastServerCheckTime = System.currentTimeMillis();
            mOnlineDevicesRegisteredToCustomer = new LinkedList<>();
            // Integer.MAX_VALUE serves as a "no interval seen" marker. Example: allowed devices
            // reporting 60000 and 45000 set the delay to 45000; if no record is both allowed and
            // online, the previous delay stays.
            long minPollingInterval = Integer.MAX_VALUE;
            for (PendingSyncInfo info : pendingSyncInfo) {
                BluetoothDevice device = mOnlineDevices.get(info.getEsn());
                if (info.isAllowSync() && device != null) {
                    mOnlineDevicesRegisteredToCustomer.add(device);
                    boolean syncNeeded = info.isSyncNeeded();
                    log().isServerSyncDemand(device, syncNeeded);
                    if (syncNeeded) {
                        executor.execute(device, info);
                    }
                    minPollingInterval = Math.min(info.getPollingInterval(), minPollingInterval);
                }
            }
            if (minPollingInterval != Integer.MAX_VALUE) {
                mDelayBetweenServerChecks = minPollingInterval;
            }
            log().registeredToCustomerAmongOnlineDevices(mOnlineDevicesRegisteredToCustomer);
        } catch (MmsException e) {
            e.printStackTrace();
            logError(null, e);
        }

    }

    /**
     * Keeps only devices whose name parses to a syncable device type.
     */
    private Set<BluetoothDevice> filterValreLioDevices(Set<BluetoothDevice> devices) {
        Set<BluetoothDevice> valreLioDevices = new HashSet<>();
        for (BluetoothDevice device : devices) {
            DeviceRecognizer recognizer = DeviceRecognizer.parse(device.getName());
            if (recognizer.type.isSyncable()) {
                valreLioDevices.add(device);
            }
        }
        return valreLioDevices;
    }

    /**
     * A null device is only logged, not recorded, so it holds nothing back.
     */
    private void markError(BluetoothDevice device, Exception e) {
        if (device != null) {
            mLastErrorsMarks.put(device, System.currentTimeMillis());
        }
        logError(device, e);
    }

    private void logError(BluetoothDevice device, Exception e) {
        log().logError(device, e);
    }

    /**
     * Callback run by performServerPendingSyncs for each online device the server wants synced.
     */
    interface ServerPendingSyncExecutor {
        void execute(BluetoothDevice device, PendingSyncInfo pendingSyncInfo);
    }


}
