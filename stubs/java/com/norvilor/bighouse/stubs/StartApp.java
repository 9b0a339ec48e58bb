/*
 * Stand-in for the page and the phone around the app (the start command, ./run). Android here is
 * Robolectric: it creates BigHouseApp and the launcher activity from the manifest, and Cordova loads
 * config.xml and creates the plug-in Sync itself. The page (BigHouseConfig.STARTPAGE_URI) is remote,
 * so each line typed on standard input plays the page's cordova.exec(ok, fail, "Sync", action, args)
 * through Cordova's plug-in manager; what the plug-in sends back to the page is printed.
 * A few more lines play the phone's surroundings (see HELP).
 */
package com.norvilor.bighouse.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.norvilor.bighouse.BigHouseConfig;
import com.norvilor.bighouse.dev.ValreLioMobileDev;
import com.valrelio.sgcompanion.ancsService.CompanionService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GolfShadows.Adapter.class, GolfShadows.Manager.class, GolfShadows.Device.class,
        GolfShadows.Socket.class, GolfShadows.Gatt.class, WatchStub.ServerShadow.class})
public class StartApp {
    private static final String EOF = "\u0000";
    private static final String HELP = String.join("\n",
            "Lines: the page's calls, then the phone's surroundings:",
            "  <action> [json args]    cordova.exec(ok, fail, \"Sync\", action, args), e.g. scanForBluetoothDevices [\"42\",\"onDevices\"]",
            "  wait <seconds>          let time pass, on the Android clock and in real time (a scan lasts 30 s)",
            "  dialog continue|cancel  press a button of the dialog on screen",
            "  press <button text>     press a button of the screen on top, e.g. press Proceed",
            "  mms update optional|required   the MMS stand-in lists a firmware update",
            "  result ok|cancel        answer the activity started for result (ok on the Bluetooth request turns it on)",
            "  bluetooth on|off        turn the phone's Bluetooth on or off",
            "  notify <package> <id> <title> [text]   another app posts a notification; unnotify <package> <id> removes it",
            "  watch connect|subscribe|replay|unlink|attributes <uid>   the watch talks to the companion's GATT server",
            "  quit                    end (so does the end of input)");

    public static void main(String[] args) {
        final Result result = new JUnitCore().run(StartApp.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private final Map<String, ServiceController<? extends Service>> mServices = new HashMap<>();
    private final Map<String, StatusBarNotification> mNotifications = new HashMap<>();
    private WatchStub mWatch;
    private int mWatchNotifications, mWatchData;
    private ValreLioMobileDev mActivity;
    private Activity mScreen;
    private MmsStub mMms;
    private final Set<Dialog> mDialogs = new HashSet<>();
    private PageStub mPage;
    private int mCallbackId;

    @Test
    public void run() throws Exception {
        System.out.println(HELP);
        mMms = MmsStub.start();
        BigHouseConfig.MMS_URI = mMms.baseUri();
        System.out.println("MMS stand-in at " + mMms.baseUri());
        for (GolfDevice device : GolfDevice.inRange(RuntimeEnvironment.getApplication())) {
            System.out.println("Golf device stand-in in range: " + device.name + " (" + device.address + ")");
        }
        mWatch = new WatchStub();
        System.out.println("Watch stand-in: " + WatchStub.NAME + " (" + WatchStub.ADDRESS + ")");
        mActivity = Robolectric.buildActivity(ValreLioMobileDev.class).setup().get();
        mPage = new PageStub(mActivity);
        System.out.println("Started " + RuntimeEnvironment.getApplication().getClass().getName() + ", "
                + mActivity.getClass().getName() + " at " + mPage.appView.getUrl());
        final Intent next = shadowOf(mActivity).getNextStartedActivity();
        if (next != null) {
            mScreen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
            System.out.println("Opened " + next.getComponent().getClassName() + ": " + texts(mScreen.getWindow().getDecorView()));
        }

        final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        final Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line.trim());
            } catch (Exception ignored) {
            }
            lines.add(EOF);
        });
        reader.setDaemon(true);
        reader.start();

        while (true) {
            final String line = lines.poll(20, TimeUnit.MILLISECONDS);
            shadowOf(Looper.getMainLooper()).idle();
            report();
            if (EOF.equals(line) || "quit".equals(line)) break;
            if (line == null || line.trim().isEmpty()) continue;
            try {
                handle(line);
            } catch (Exception e) {
                System.out.println("! " + e);
            }
            shadowOf(Looper.getMainLooper()).idle();
            printMessages();
        }
    }

    private void handle(String line) throws Exception {
        final String[] words = line.split("\\s+", 2);
        final String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "wait":
                // In steps, so that the app's background threads keep pace with the clock.
                for (long ms = (long) (Double.parseDouble(rest) * 1000); ms > 0; ms -= 100) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(ms, 100)));
                    Thread.sleep(Math.min(ms, 100));
                    report();
                }
                break;
            case "press": {
                final View button = mScreen == null ? null : find(mScreen.getWindow().getDecorView(), rest);
                if (button == null) {
                    System.out.println("! No button " + rest + " on screen");
                    break;
                }
                button.performClick();
                for (Intent intent; (intent = shadowOf(mScreen).getNextStartedActivity()) != null; ) {
                    System.out.println("Started " + (intent.getAction() != null ? intent.getAction() : intent.getComponent()));
                }
                final ShadowActivity.PermissionsRequest asked = shadowOf(mScreen).getLastRequestedPermission();
                if (asked != null) {
                    System.out.println("Asked for permissions " + String.join(", ", asked.requestedPermissions));
                }
                if (mScreen.isFinishing()) {
                    System.out.println("Finished " + mScreen.getClass().getName());
                    mScreen = null;
                }
                break;
            }
            case "mms":
                mMms.listUpdate(rest.equals("update required"), ("firmware " + System.currentTimeMillis()).getBytes());
                System.out.println("MMS lists an update, " + rest.substring(rest.indexOf(' ') + 1));
                break;
            case "dialog": {
                final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                dialog.getButton(rest.equals("continue")
                        ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
                break;
            }
            case "result": {
                final ShadowActivity.IntentForResult started = shadowOf(mActivity).getNextStartedActivityForResult();
                final boolean ok = rest.equals("ok");
                if (ok && BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(started.intent.getAction())) {
                    setBluetooth(true);
                }
                shadowOf(mActivity).receiveResult(started.intent, ok ? -1 : 0, null);
                break;
            }
            case "bluetooth":
                setBluetooth(rest.equals("on"));
                break;
            case "notify":
            case "unnotify": {
                final String[] a = rest.split("\\s+", 4);
                final NotificationListenerService companion = (NotificationListenerService) service(CompanionService.class);
                final String key = a[0] + ":" + a[1];
                if (companion == null) {
                    System.out.println("The companion is not running");
                } else if (words[0].equals("notify")) {
                    final Notification n = new Notification.Builder(RuntimeEnvironment.getApplication(), "default")
                            .setContentTitle(a[2]).setContentText(a.length > 3 ? a[3] : "")
                            .setWhen(System.currentTimeMillis()).build();
                    final StatusBarNotification sbn = new StatusBarNotification(a[0], a[0], Integer.parseInt(a[1]), null,
                            10001, 0, n, Process.myUserHandle(), null, System.currentTimeMillis());
                    mNotifications.put(key, sbn);
                    companion.onNotificationPosted(sbn);
                } else if (mNotifications.containsKey(key)) {
                    companion.onNotificationRemoved(mNotifications.remove(key));
                }
                break;
            }
            case "watch": {
                final String[] a = rest.split("\\s+");
                switch (a[0]) {
                    case "connect": mWatch.connect(); break;
                    case "subscribe": mWatch.subscribe(); break;
                    case "replay": mWatch.writeDataDescriptor(); break;
                    case "unlink": mWatch.unlink(); break;
                    case "attributes": mWatch.getAttributes(Integer.parseInt(a[1])); break;
                    default: System.out.println("! watch connect|subscribe|replay|unlink|attributes <uid>");
                }
                break;
            }
            default:
                final String callbackId = "Sync" + (++mCallbackId);
                System.out.println("> " + callbackId + " " + words[0] + " " + (rest.isEmpty() ? "[]" : rest));
                mPage.exec(words[0], callbackId, rest.isEmpty() ? "[]" : rest);
        }
    }

    /** What happened meanwhile: services started, messages to the page, dialogs shown. */
    private void report() {
        runStartedServices();
        printMessages();
        printDialogs();
    }

    /** Android starts the services the app asks for (CompanionService); a service that stopped itself goes. */
    private void runStartedServices() {
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            final String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = mServices.get(name);
            try {
                if (controller == null) {
                    controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                    mServices.put(name, controller);
                    System.out.println("Started service " + name);
                }
                controller.withIntent(intent).startCommand(0, 0);
            } catch (ClassNotFoundException e) {
                System.out.println("! " + e);
            }
        }
        for (Map.Entry<String, ServiceController<? extends Service>> entry : new HashMap<>(mServices).entrySet()) {
            if (shadowOf(entry.getValue().get()).isStoppedBySelf()) {
                entry.getValue().destroy();
                mServices.remove(entry.getKey());
                System.out.println("Service stopped itself: " + entry.getKey());
            }
        }
        for (; mWatchNotifications < mWatch.notifications.size(); mWatchNotifications++) {
            final byte[] value = mWatch.notifications.get(mWatchNotifications);
            System.out.println("watch got notification " + hex(value) + " (event " + value[0] + ", uid "
                    + ByteBuffer.wrap(value, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() + ")");
        }
        for (; mWatchData < mWatch.data.size(); mWatchData++) {
            System.out.println("watch got data " + hex(mWatch.data.get(mWatchData)));
        }
    }

    /** The texts a view shows, buttons in [brackets]. */
    private static String texts(View view) {
        if (view == null || view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof Button) return "[" + ((Button) view).getText() + "] ";
        if (view instanceof TextView) return ((TextView) view).getText() + " ";
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            sb.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }

    /** The button with this text in view, or null. */
    private static View find(View view, String text) {
        if (view instanceof Button) return text.equalsIgnoreCase(((Button) view).getText().toString()) ? view : null;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            final View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Prints each dialog when it shows: title, message and buttons. */
    private void printDialogs() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing() && mDialogs.add(dialog)) {
                final AlertDialog alert = (AlertDialog) dialog;
                System.out.println("Dialog: " + shadowOf(alert).getTitle() + ": "
                        + String.valueOf(shadowOf(alert).getMessage()).replaceAll("\\s+", " ") + " "
                        + texts(alert.getButton(DialogInterface.BUTTON_POSITIVE)) + texts(alert.getButton(DialogInterface.BUTTON_NEGATIVE)));
            }
        }
    }

    private Service service(Class<? extends Service> type) {
        final ServiceController<? extends Service> controller = mServices.get(type.getName());
        return controller == null ? null : controller.get();
    }

    private static String hex(byte[] value) {
        final StringBuilder sb = new StringBuilder();
        for (byte b : value) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /** Prints what the plug-in sent the page. */
    private void printMessages() {
        mPage.receive(new PageStub.Receiver() {
            @Override
            public void result(String callbackId, boolean success, String payload) {
                System.out.println("< " + callbackId + (success ? " success " : " error ")
                        + ("snS".indexOf(payload.isEmpty() ? '-' : payload.charAt(0)) >= 0 ? payload.substring(1) : payload));
            }

            @Override
            public void js(String statement) {
                System.out.println("js: " + statement);
            }
        });
    }

    private static void setBluetooth(boolean on) {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        final int previous = adapter.getState();
        if (on) adapter.enable(); else adapter.disable();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, previous)
                .putExtra(BluetoothAdapter.EXTRA_STATE, adapter.getState()));
        System.out.println("Bluetooth " + (on ? "on" : "off"));
    }
}
