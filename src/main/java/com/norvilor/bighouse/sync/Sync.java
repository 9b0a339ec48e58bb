/*
 * Cordova plugin that dispatches JavaScript actions for first-run detection, launching other apps,
 * Bluetooth checks, scanning, pairing and syncing devices. Devices live in mDevicesMap keyed by
 * ESN; it is handed to ScanAction, and the connect, disconnect, paired and sync actions reject any
 * ESN not found there. Sync runs on Cordova's thread pool: it connects over Bluetooth, runs the
 * SyncManager with the MMS service and user prompts, then sets up the notification companion for
 * capable devices. Progress reaches JavaScript through one registered listener, which the listen,
 * stop and remove actions replace or drop.
 */
package com.norvilor.bighouse.sync;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.net.Uri;
import android.util.Log;

import com.valrelio.devices.type.DeviceTypeParser;
import com.valrelio.sgcompanion.ancsService.AncsSettings;
import com.valrelio.sgcompanion.ancsService.CompanionService;
import com.valrelio.sync.device.SgBtConnection;
import com.valrelio.sync.device.SgBtConnectionFactory;
import com.valrelio.sync.mms.MmsService;
import com.valrelio.sync.service.DeviceSyncConfig;
import com.valrelio.sync.service.SyncManager;
import com.valrelio.sync.service.prompt.UserInteraction;
import com.valrelio.sync.synchronize.SyncProgressListener;
import com.norvilor.bighouse.BigHouseApp;
import com.norvilor.bighouse.BigHouseConfig;
import com.norvilor.bighouse.dev.R;
import com.norvilor.bighouse.sync.action.ActionHelper;
import com.norvilor.bighouse.sync.action.DeviceInfo;
import com.norvilor.bighouse.sync.action.ListenSyncProgressAction;
import com.norvilor.bighouse.sync.action.ScanAction;

import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class Sync extends CordovaPlugin {

    private static final String ACTION_IS_BLUETOOTH_SUPPORTED = "isBluetoothSupported";
    private static final String ACTION_LAUNCH_APP = "launchApp";
    /**
     * Parsed once from the config when the class loads.
     */
    private static final Uri MMS_URI = Uri.parse(BigHouseConfig.MMS_URI);
    private static final String ACTION_IS_FIRST_INSTANCE = "isAppFirstInstance";

    private static final String ACTION_SCAN_BLUETOOTH_DEVICES = "scanForBluetoothDevices";
    private static final String ACTION_IS_BLUETOOTH_ENABLED = "isBluetoothEnabled";
    private static final String ACTION_CONNECT_DEVICE = "connectDevice";
    private static final String ACTION_DISCONNECT_DEVICE = "disconnectDevice";
    private static final String ACTION_IS_DEVICE_PAIRED = "isDevicePaired";
    private static final String ACTION_START_SYNC = "startSync";
    private static final String ACTION_LISTEN_SYNC_PROGRESS = "listenSyncProgress";
    private static final String ACTION_STOP_SYNC = "stopSync";
    private static final String ACTION_REMOVE_LISTENERS = "removeListeners";

    /**
     * Created in ensureInitializationDone once the web view is available.
     */
    private JsCaller mJsCaller;
    private MmsService mMmsService = new MmsService(MMS_URI);
    /**
     * Devices by ESN; passed to ScanAction and read by the connect, disconnect, paired and sync
     * actions.
     */
    private HashMap<String, DeviceInfo> mDevicesMap = new HashMap<>();
    private SyncManager mSyncManager;
    /**
     * The progress listener currently registered with the SyncManager, or null.
     */
    private SyncProgressListener mSyncListener = null;

    /**
     * Context and arguments of the latest execute call; checkEsnArgument and
     * executeSynchronization read these instead of parameters.
     */
    private CallbackContext mCallbackContext;
    private JSONArray mArgs;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        // Needs webView and cordova, which are only set after super.initialize.
        ensureInitializationDone();
    }

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext)
            throws JSONException {
        // Cases that break return this; it stays false when validation fails, and false tells
        // Cordova the action was not handled.
        boolean result = false;

        // Stored before dispatch so helpers can send errors for this call.
        mCallbackContext = callbackContext;
        mArgs = args;

        switch (action) {
            case ACTION_IS_FIRST_INSTANCE:
                final int isFirstRun = BigHouseApp.isFirstRun(cordova.getActivity());
                callbackContext.success(isFirstRun);
                return true;
            case ACTION_LAUNCH_APP:
                // Without a package name it sends an error and breaks, so execute returns false.
                if (args.length() < 1) {
                    mCallbackContext.error(cordova.getActivity().getString(R.string.err_missing_package));
                    break;
                }

                final boolean isLaunched = ActionHelper.launchApp(cordova.getActivity(), args.getString(0));
                callbackContext.success(isLaunched ? 1 : 0);
                return true;
            case ACTION_IS_BLUETOOTH_SUPPORTED:
                callbackContext.success(ActionHelper.getBluetoothInfo(cordova.getActivity()));
                return true;
            case ACTION_IS_BLUETOOTH_ENABLED:
                callbackContext.success(ActionHelper.isBluetoothEnabled());
                return true;
            case ACTION_CONNECT_DEVICE: {
                // When this returns true, checkEsnArgument has already sent the error.
                if (checkEsnArgument(args)) break;

                final String esn = args.getString(0);
                try {
                    // An exception from pairing becomes an error callback; on success no callback
                    // is sent, only true is returned.
                    mDevicesMap.get(esn).pairDevice();
                } catch (Exception e) {
                    Log.e("Sync", "Error during connect to device");
                    callbackContext.error(e.toString());
                    return true;
                }
                result = true;
                break;
            }
            case ACTION_DISCONNECT_DEVICE: {
                if (checkEsnArgument(args)) break;

                final String esn = args.getString(0);
                try {
                    mDevicesMap.get(esn).unpairDevice();
                } catch (Exception e) {
                    Log.e("Sync", "Error during disconnect to device");
                    callbackContext.error(e.toString());
                    return true;
                }
                result = true;
                break;
            }
            case ACTION_IS_DEVICE_PAIRED: {
                if (checkEsnArgument(args)) break;

                final String esn = args.getString(0);
                result = true;
                // Sends 1 when paired, 0 otherwise.
                callbackContext.success((mDevicesMap.get(esn).isPaired()) ? 1 : 0);
                break;
            }
            case ACTION_START_SYNC:
                return executeSynchronization();
            case ACTION_SCAN_BLUETOOTH_DEVICES:
                final ScanAction scanAction =
                        new ScanAction(action, mJsCaller, this, mDevicesMap, mMmsService);
                return scanAction.execute(args, callbackContext);
            case ACTION_LISTEN_SYNC_PROGRESS:
                // The previous listener is removed first, so repeated listen calls do not leave
                // several registered.
                if (mSyncListener != null) {
                    mSyncManager.getSyncStateListenersGroupImpl().remove(mSyncListener);
                }

                final ListenSyncProgressAction syncAction = new ListenSyncProgressAction(action, mJsCaller,
                        this, mSyncManager);
                if (syncAction.execute(args, callbackContext)) {
                    // Kept only when the action accepts its arguments, so stop and remove can
                    // unregister it later.
                    mSyncListener = syncAction.getListener();
                    result = true;
                }
                break;
            case ACTION_STOP_SYNC:
                // Unregisters progress, stops the sync, then forgets the listener.
                mSyncManager.getSyncStateListenersGroupImpl().remove(mSyncListener);
                mSyncManager.stopSync();
                mSyncListener = null;
                return true;
            case ACTION_REMOVE_LISTENERS:
                // Unregisters progress without stopping a running sync.
                mSyncManager.getSyncStateListenersGroupImpl().remove(mSyncListener);
                mSyncListener = null;
                return true;
        }

        return result;
    }

    private boolean executeSynchronization() throws JSONException {
        // On a missing or unknown ESN the error has gone to the current callback and false is
        // returned.
        if (checkEsnArgument(mArgs))
            return false;

        final String esn = mArgs.getString(0);
        // Later calls replace mCallbackContext and a scan refills the map, so this sync keeps its own
        final CallbackContext callbackContext = mCallbackContext;
        // Looked up on the calling thread; the worker uses this captured entry.
        final DeviceInfo deviceInfo = mDevicesMap.get(esn);
        // Connecting and syncing run on Cordova's thread pool, so execute returns true without
        // waiting for them.
        cordova.getThreadPool().execute(() -> {
            final BluetoothDevice device = deviceInfo.getDevice();
            final String deviceName = deviceInfo.getDeviceName();
            final SgBtConnection connection =
                    SgBtConnectionFactory.connectSynchronous(cordova.getActivity(), device, deviceName);

            if (connection != null) {
                final UserInteraction userInteraction = new UserInteraction(cordova.getActivity())
                        .updateNegativeOptionalButton(R.string.update_continue_sync)
                        .updateNegativeRequiredButton(R.string.update_cancel_sync);
                final DeviceSyncConfig config = new DeviceSyncConfig.Builder()
                        .connection(connection)
                        .mmsService(mMmsService)
                        .pendingSyncInfo(deviceInfo.getPendingSyncInfo())
                        .userInteraction(userInteraction)
                        .build();
                // The connection is closed as soon as doSync returns; callbackContext is used here
                // only to report a failed connection.
                mSyncManager.doSync(config);
                connection.close();
            } else {
                callbackContext.error(cordova.getActivity().getString(R.string.err_connect_device));
            }

            // Runs whether or not the connection succeeded.
            checkForAncs(device, deviceName);
        });

        return true;
    }

    /* Start: handling of companion */

    private void checkForAncs(final BluetoothDevice device, final String deviceName) {
        // Only device types that can consume notifications get the companion setup.
        if (!new DeviceTypeParser().name(deviceName).type().supportsNotificationConsuming()) {
            return;
        }

        final Activity ctx = cordova.getActivity();
        // Records this device as the notification consumer, then calls
        // CompanionService.resetServer.
        new AncsSettings(ctx).consumer(device);
        CompanionService.resetServer(ctx);
    }

    /* Finish: handling of companion */

    private void ensureInitializationDone() {
        // The null checks keep a repeated initialization from replacing the existing caller and
        // manager.
        if (mJsCaller == null) {
            mJsCaller = new JsCaller(webView);
        }

        if (mSyncManager == null) {
            mSyncManager = new SyncManager(cordova.getActivity());
        }
    }

    /**
     * Returns true when the action must stop, because no argument was given or the ESN is not in
     * mDevicesMap; the error has already been sent to mCallbackContext.
     */
    private boolean checkEsnArgument(final JSONArray args) throws JSONException {
        if (args.length() < 1) {
            mCallbackContext.error(cordova.getActivity().getString(R.string.err_missing_esn));
            return true;
        }

        final String esn = args.getString(0);

        if (!mDevicesMap.containsKey(esn)) {
            mCallbackContext.error(cordova.getActivity().getString(R.string.err_unknown_device));
            return true;
        }

        return false;
    }
}
