package com.norvilor.bighouse.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import com.Sg360Settings;
import com.norvilor.bighouse.dev.ValreLioMobileDev;
import com.norvilor.bighouse.stubs.GolfDevice;
import com.norvilor.bighouse.stubs.GolfShadows;
import com.norvilor.bighouse.stubs.MmsStub;
import com.norvilor.bighouse.stubs.PageStub;
import com.norvilor.bighouse.stubs.WatchStub;
import com.valrelio.sgcompanion.ancsService.AncsSettings;
import com.valrelio.sgcompanion.ancsService.CompanionService;
import com.valrelio.sync.R;
import com.valrelio.sync.device.FileType;
import com.valrelio.sync.device.SgBtConnection;
import com.valrelio.sync.device.SgBtConnectionFactory;
import com.valrelio.sync.mms.MmsService;
import com.valrelio.sync.service.DeviceSyncConfig;
import com.valrelio.sync.service.SyncManager;
import com.valrelio.sync.service.prompt.UserInteraction;
import com.valrelio.sync.service.status.SyncStepStatus;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The page's calls to the plug-in Sync through Cordova's plug-in manager, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GolfShadows.Adapter.class, GolfShadows.Manager.class, GolfShadows.Device.class,
        GolfShadows.Socket.class, GolfShadows.Gatt.class, WatchStub.ServerShadow.class})
public class SyncTest {
    private final MmsStub mMms = MmsStub.start();
    private ValreLioMobileDev mActivity;
    private PageStub mPage;
    private List<GolfDevice> mDevices;
    // Statements the plug-in evaluated on the page, with the "javascript:" prefix cut off; sync
    // clears the list before each run.
    private final List<String> mJs = new ArrayList<>();
    // Results not yet read, keyed by callback id. exec removes its own entry, while results that
    // arrive later stay here until a test reads them by id.
    private final Map<String, String> mResults = new HashMap<>();
    // Counter behind the ids Sync1, Sync2 and so on; lastId names the most recent call.
    private int mCallbackId;

    @Before
    public void startApp() throws Exception {
        // The static flag outlives the test, so it is set here for the whole test and cleared
        // again in stop.
        SgBtConnection.sShouldSkipWait = true;
        mActivity = Robolectric.buildActivity(ValreLioMobileDev.class).setup().get();
        mPage = new PageStub(mActivity);
        // Sync keeps BigHouseConfig.MMS_URI from when it loaded, maybe in an earlier test class.
        final Field mms = Sync.class.getDeclaredField("mMmsService");
        mms.setAccessible(true);
        // Overwrites the private field on the very plug-in instance this page's manager holds, so
        // the plug-in's MMS calls reach this test's server.
        mms.set(mPage.appView.getPluginManager().getPlugin("Sync"), new MmsService(Uri.parse(mMms.baseUri())));
        mDevices = GolfDevice.inRange(mActivity);
        // Bluetooth is enabled after setup. The loop below then discards activities the launcher
        // started, so later getNextStartedActivity calls see only the test's own starts.
        BluetoothAdapter.getDefaultAdapter().enable();
        while (shadowOf(mActivity).getNextStartedActivity() != null) ; // the permission screen
    }

    @After
    public void stop() {
        // Resetting the static flag keeps it from leaking into other test classes.
        SgBtConnection.sShouldSkipWait = false;
        mMms.close();
    }

    @Test
    public void firstInstanceLaunchAppAndBluetoothInfo() throws Exception {
        // Results read as S or F followed by PageStub's payload: "n1" is the number 1, and a
        // leading "s" marks a string, as in "F sPackage name is missing".
        assertEquals("S n1", exec("isAppFirstInstance"));
        assertEquals("S n1", exec("isAppFirstInstance")); // the answer holds for the app's whole run
        final SharedPreferences prefs = mActivity.getSharedPreferences("StartupPref", 0);
        // With StartupPref cleared, Sg360Settings sees a first run again.
        prefs.edit().clear().commit();
        final Sg360Settings settings = new Sg360Settings(mActivity);
        assertTrue(settings.isFirstRun());
        settings.setNotFirstRun();
        assertFalse(settings.isFirstRun());
        prefs.edit().putInt("FirstRun", 1).commit(); // an older version's int flag
        assertTrue(settings.isFirstRun());
        // getBoolean would throw if the int were still stored, so this shows that isFirstRun
        // rewrote the old flag as boolean true.
        assertTrue(prefs.getBoolean("FirstRun", false));

        final ComponentName golf = new ComponentName("com.example.golf", "com.example.golf.Main");
        final IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // A fake activity with a launcher filter lets launchApp resolve a launch intent for this
        // package.
        shadowOf(mActivity.getPackageManager()).addActivityIfNotPresent(golf);
        shadowOf(mActivity.getPackageManager()).addIntentFilterForActivity(golf, launcher);
        assertEquals("S n1", exec("launchApp", "com.example.golf"));
        assertEquals(golf, shadowOf(mActivity).getNextStartedActivity().getComponent());
        // An unknown package still succeeds, with n0, while a missing argument fails with a
        // message.
        assertEquals("S n0", exec("launchApp", "com.example.none"));
        assertEquals("F sPackage name is missing", exec("launchApp"));

        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With the BLE feature the type is ble. With the adapter present but no BLE feature it is
        // classic. After setIsBluetoothSupported(false), supported is false and the type is empty.
        shadowOf(mActivity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        assertEquals("S {\"supported\":true,\"bluetoothType\":\"ble\"}", exec("isBluetoothSupported"));
        assertEquals("S n1", exec("isBluetoothEnabled"));
        shadowOf(mActivity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        adapter.disable();
        assertEquals("S {\"supported\":true,\"bluetoothType\":\"classic\"}", exec("isBluetoothSupported"));
        assertEquals("S n0", exec("isBluetoothEnabled"));
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertEquals("S {\"supported\":false,\"bluetoothType\":\"\"}", exec("isBluetoothSupported"));
        assertEquals("S n0", exec("isBluetoothEnabled"));
    }

    @Test
    public void scanListsDevicesInRangeAndBondingFollows() throws Exception {
        final GolfDevice touch = mDevices.get(0);
        touch.device.createBond(); // connected already, and found again by the scan
        assertNull(exec("scanForBluetoothDevices", "42", "onDevices")); // overtaken by the next scan
        // Moves the Android clock 10 s, less than the 30 s a scan runs, so this first scan is
        // still going when scan starts the next one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        final JSONArray devices = scan("42");
        assertFalse(mJs.toString(), mJs.toString().contains("onDevices")); // only the latest scan publishes
        assertEquals(3, devices.length());
        for (int i = 0; i < 3; i++) {
            final JSONObject d = devices.getJSONObject(i);
            final GolfDevice stub = GolfDevice.find(d.getString("esn"));
            assertEquals(stub.name, d.getString("deviceName"));
            assertEquals(stub.ble ? "LINX" : "TOUCH", d.getString("deviceType"));
            assertEquals(stub == touch, d.getBoolean("isPaired"));
            assertEquals("active", d.getString("membershipStatus"));
            // Customer 42 gets membership active for every device, while customer 7 below gets
            // unregistered.
            assertEquals(42, d.getInt("customerID"));
            assertTrue(d.getBoolean("allowSync"));
        }
        assertEquals("unregistered", scan("7").getJSONObject(0).getString("membershipStatus"));
        // With one argument the plug-in fails before scanning and names the expected count.
        assertEquals("F sIncorrect number of arguments for scanForBluetoothDevices. 2 are expected.",
                exec("scanForBluetoothDevices", "42"));

        assertEquals("S n1", exec("isDevicePaired", touch.esn));
        // disconnectDevice drops the bond and connectDevice restores it, and isDevicePaired
        // follows both changes.
        exec("disconnectDevice", touch.esn);
        assertEquals(BluetoothDevice.BOND_NONE, touch.device.getBondState());
        assertEquals("S n0", exec("isDevicePaired", touch.esn));
        exec("connectDevice", touch.esn);
        assertEquals(BluetoothDevice.BOND_BONDED, touch.device.getBondState());
        assertEquals("S n1", exec("isDevicePaired", touch.esn));
        assertEquals("F sDevice ESN is missing", exec("connectDevice"));
        // An ESN not among the scanned devices fails as unknown.
        assertEquals("F sUnknown device", exec("disconnectDevice", "9T0000000099"));

        // Out of range, startSync cannot reach the device. Its result only comes later, so exec
        // returns null and the id is kept for await.
        touch.leaveRange();
        assertNull(exec("startSync", touch.esn));
        final String syncId = lastId();
        assertEquals("S n1", exec("isBluetoothEnabled")); // another call while the sync connects
        await(() -> mResults.containsKey(syncId));
        assertEquals("F sCannot connect to the device", mResults.get(syncId));

        // With the adapter off, a scan asks the user to enable Bluetooth. Cancelling that request
        // answers the scan's callback with a failure whose payload is n1.
        BluetoothAdapter.getDefaultAdapter().disable();
        assertNull(exec("scanForBluetoothDevices", "42", "onDevices"));
        final ShadowActivity.IntentForResult request = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        shadowOf(mActivity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals("F n1", mResults.get(lastId()));
    }

    @Test
    public void syncsReportToThePage() throws Exception {
        final WatchStub watch = new WatchStub(); // the LX5 is the companion's watch as well
        mMms.listUpdate(false, new byte[]{1, 2, 3});
        scan("42");
        // An empty progress callback name is rejected, and the argument array is echoed in the
        // message.
        assertEquals("F s[\"\",\"onSuccess\",\"onFail\"] is not expected.",
                exec("listenSyncProgress", "", "onSuccess", "onFail"));
        exec("listenSyncProgress", "onProgress", "onSuccess", "onFail");
        for (GolfDevice d : Arrays.asList(mDevices.get(0), mDevices.get(2))) { // RFCOMM, GATT
            sync(d, "Continue sync"); // the optional update
            // The first injected call is progress at 0 percent in step 1, and the last is the
            // success callback.
            assertTrue(mJs.get(0), mJs.get(0).startsWith("onProgress({\"globalPercent\":0,\"step\":{\"id\":1,"));
            assertEquals("onSuccess('Sync succeeded');", mJs.get(mJs.size() - 1));
            assertEquals("[Success]", mMms.stopReasons(d.esn).toString());
            // Round data is uploaded under a name that depends on the device type.
            assertNotNull(mMms.uploaded(d.esn, (d.ble ? "SX500" : "TOUCH1.0") + "_rounddata"));
            assertArrayEquals(mMms.membershipData(d.esn), d.written(FileType.Membership).get(0));
            assertArrayEquals(mMms.dynamicData(d.esn, "1001,1002"), d.written(FileType.DynamicData).get(0));
            assertEquals(d.oneByteStatus ? 55 : 10055, (int) d.statusCodes().get(d.statusCodes().size() - 1));
        }
        // A sync also stores the watch as the notification consumer and starts CompanionService.
        // The test runs that start itself and checks that the service linked to the watch.
        await(() -> shadowOf(mActivity.getApplication()).peekNextStartedService() != null);
        assertEquals(WatchStub.ADDRESS, new AncsSettings(mActivity).consumerAddress());
        final Intent reset = shadowOf(mActivity.getApplication()).getNextStartedService();
        assertEquals(CompanionService.class.getName(), reset.getComponent().getClassName());
        Robolectric.buildService(CompanionService.class, reset).create().startCommand(0, 1);
        assertTrue(shadowOf(watch.server()).isConnectedToDevice(watch.device()));

        final GolfDevice linx = mDevices.get(1);
        sync(linx, "stopSync Continue sync"); // stopped at the prompt: no membership step follows
        assertTrue(linx.written(FileType.Membership).isEmpty());
        assertFalse(mJs.toString().contains("onSuccess"));

        mMms.listUpdate(true, new byte[]{4});
        exec("listenSyncProgress", "onProgress", "onSuccess", "onFail");
        // Cancelling at the second prompt fails the sync, and the failure callback gets the
        // generic text.
        sync(linx, "Continue sync", "Cancel sync");
        assertEquals("onFail(\"Unknown error\");", mJs.get(mJs.size() - 1)); // 10115 has no text of its own
        // After removeListeners, a full sync injects no JavaScript at all.
        exec("removeListeners");
        sync(linx, "Continue sync", "Cancel sync");
        assertEquals("[]", mJs.toString());
    }

    /** A library caller that offers "continue" gets the update written, then the sync ends (99). */
    @Test
    public void continuedUpdateIsDownloadedAndWritten() throws Exception {
        final byte[] firmware = "LX5 firmware 1.0.1".getBytes();
        mMms.listUpdate(false, firmware);
        final GolfDevice lx5 = mDevices.get(2);
        // SyncManager is used without the plug-in. doSync runs on its own thread because the test
        // waits for that thread to end.
        final SyncManager manager = new SyncManager(mActivity);
        final DeviceSyncConfig config = new DeviceSyncConfig.Builder()
                .connection(SgBtConnectionFactory.connectSynchronous(mActivity, lx5.device, lx5.name))
                .mmsService(new MmsService(Uri.parse(mMms.baseUri())))
                .userInteraction(new UserInteraction(mActivity).updatePositiveButton(R.string.ok))
                .build();
        final Thread sync = new Thread(() -> manager.doSync(config));
        sync.start();
        await(() -> prompt(Collections.emptyList()) != null);
        // The positive button accepts the update.
        prompt(Collections.emptyList()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> !sync.isAlive());
        assertArrayEquals(firmware, lx5.written(FileType.GettingUpdate).get(0));
        // An empty Update write follows the downloaded data, and the run ends with message code
        // 99.
        assertEquals(0, lx5.written(FileType.Update).get(0).length);
        assertEquals(99, manager.getCurrentDeviceStatus().messageCode);
        assertEquals(SyncStepStatus.Code.FAILED.getIntValue(), // the begin step ended the sync; as its code
                manager.getCurrentDeviceStatus().toJson().getJSONArray("steps").getJSONObject(0).getInt("stepStatus"));
    }

    /** Plays cordova.exec(ok, fail, "Sync", action, args); the result sent back, e.g. "S n1", or null. */
    private String exec(String action, Object... args) {
        // The arguments become a JSON array string. The id is pre-incremented, so the third call
        // of a test uses Sync3.
        mPage.exec(action, "Sync" + (++mCallbackId), new JSONArray(Arrays.asList(args)).toString());
        idle();
        // Returns null when the action answers later, as startSync and scanForBluetoothDevices do;
        // their results stay in mResults under lastId.
        return mResults.remove(lastId());
    }

    private String lastId() {
        return "Sync" + mCallbackId;
    }

    /** Runs the main looper and reads what the plug-in sent to the page: results and JS calls. */
    private void idle() {
        // The looper runs first so that queued results are sent; only then does PageStub hand over
        // what reached the page.
        shadowOf(Looper.getMainLooper()).idle();
        mPage.receive(new PageStub.Receiver() {
            @Override
            public void result(String callbackId, boolean success, String payload) {
                mResults.put(callbackId, (success ? "S " : "F ") + payload);
            }

            @Override
            public void js(String statement) {
                mJs.add(statement.substring("javascript:".length()));
            }
        });
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // Checks the condition before each pass, so a condition that is already true returns at
        // once. Otherwise it idles and sleeps 10 ms per pass and fails after 60 s of wall time.
        for (long end = System.currentTimeMillis() + 60000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
        }
    }

    /** An update prompt on screen and not yet answered (a late page-load error of another test's activity is not). */
    private static AlertDialog prompt(List<AlertDialog> answered) {
        // getShownDialogs also keeps dismissed dialogs. isShowing and the answered list keep a
        // prompt from being picked twice, and only titles ending in "update" count.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && !answered.contains(d) && d instanceof AlertDialog
                    && String.valueOf(shadowOf((AlertDialog) d).getTitle()).endsWith("update")) return (AlertDialog) d;
        }
        return null;
    }

    /** Scans for 30 s on the Android clock; the list the JS function onDevices got. */
    private JSONArray scan(String customerId) throws Exception {
        assertNull(exec("scanForBluetoothDevices", customerId, "onDevices"));
        // Waits until discovery has started before moving the clock, so the 30 s below covers the
        // whole scan.
        await(() -> BluetoothAdapter.getDefaultAdapter().isDiscovering());
        Thread.sleep(100); // the found devices' broadcasts
        idle();
        // Advances the Android clock 30 s to end the scan, then idles again to collect the
        // onDevices call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        idle();
        final String js = mJs.remove(mJs.size() - 1);
        assertTrue(js, js.startsWith("onDevices("));
        // Cuts the "onDevices(" prefix and the last two characters, leaving the JSON array.
        return new JSONArray(js.substring("onDevices(".length(), js.length() - 2));
    }

    /**
     * startSync of the stand-in d, until its link ends. Each prompt is answered with the negative
     * button, whose text is the next of buttons; "stopSync Continue sync": the page stops the sync first.
     */
    private void sync(GolfDevice d, String... buttons) throws Exception {
        mJs.clear();
        assertNull(exec("startSync", d.esn));
        await(d::isConnected);
        final List<AlertDialog> answered = new ArrayList<>();
        await(() -> {
            final AlertDialog dialog = prompt(answered);
            if (dialog != null) {
                // The number of prompts answered indexes buttons, so buttons needs one text per
                // prompt; a further prompt would run past the array.
                String button = buttons[answered.size()];
                if (button.startsWith("stopSync ")) {
                    exec("stopSync");
                    button = button.substring("stopSync ".length());
                }
                // Matching the negative button's text checks which kind of prompt was shown.
                assertEquals(button, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
                answered.add(dialog);
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            }
            return !d.isConnected();
        });
        // Every button text must have been used. The short sleep and idle then collect the final
        // callbacks.
        assertEquals(buttons.length, answered.size());
        Thread.sleep(100);
        idle();
    }
}
