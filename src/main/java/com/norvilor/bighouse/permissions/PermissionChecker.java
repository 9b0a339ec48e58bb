/*
 * Activity that explains missing prerequisites and, on proceed, opens the notification-listener
 * settings, the Bluetooth enable prompt and the runtime location/internet permission request as
 * needed. The static checkAll and checkSync probe the current state and start this activity only
 * when something is missing. checkSync does not require notification access.
 */
package com.norvilor.bighouse.permissions;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.valrelio.sgcompanion.ancsService.CompanionDigest;
import com.norvilor.bighouse.dev.R;

public class PermissionChecker extends Activity {
    private static final int LOCATION_REQUEST = 0;

    public static void checkAll(final Context ctx) {
        // Short-circuit order matters: noNotificationsAccess also posts a status text through
        // CompanionDigest, so that only happens when Bluetooth is enabled.
        if (isBluetoothDisabled() || noNotificationsAccess(ctx) || noPermissions(ctx)) {
            ctx.startActivity(new Intent(ctx, PermissionChecker.class));
        }
    }

    /**
     * Returns true when it had to start the checker, so the caller can hold off; notification
     * access is not checked here.
     */
    public static boolean checkSync(final Context ctx) {
        if (isBluetoothDisabled() || noPermissions(ctx)) {
            ctx.startActivity(new Intent(ctx, PermissionChecker.class));
            return true;
        }

        return false;
    }

    public void proceed(final View view) {
        // The checks run one after another, so a single call can start more than one settings
        // screen or prompt.
        if (noNotificationsAccess(this)) {
            startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
        }

        if (isBluetoothDisabled())
            startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));

        // Runtime permission requests only exist from Android M on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (noPermissions(this)) {
                requestPermissions(new String[] {
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.INTERNET
                }, LOCATION_REQUEST);
            }
        }

        // Finishes straight after starting the prompts rather than waiting for their results.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The message is parsed as HTML so the string resource can carry markup.
        setContentView(R.layout.activity_permission_checker);

        (this.<TextView>findViewById(R.id.message_permissions)).
                setText(Html.fromHtml(getString(R.string.need_permissions)));
    }

    private static boolean isBluetoothDisabled() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A device without a Bluetooth adapter counts as disabled, so the checker keeps being
        // started on such devices.
        if (bluetoothAdapter == null) {
            return true;
        }

        return !bluetoothAdapter.isEnabled();
    }

    private static boolean noNotificationsAccess(final Context ctx) {
        // The secure setting lists enabled notification listener components; access counts as
        // granted if the package name appears anywhere in it, and a null setting means no access.
        final String enabledNotificationListeners =
                Settings.Secure.getString(ctx.getContentResolver(), "enabled_notification_listeners");
        if (enabledNotificationListeners == null ||
                !enabledNotificationListeners.contains(ctx.getPackageName())) {
            CompanionDigest.Ancs.updateNotification("User requested for access to notifications");
            return true;
        }

        CompanionDigest.Ancs.updateNotification("Companion has access to notifications");
        return false;
    }

    private static boolean noPermissions(final Context ctx) {
        // Before M, permissions are granted at install time, so none are reported missing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return false;

        // True if any one of the three permissions is not granted.
        boolean res = ctx.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED;
        res |= ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED;
        res |= ctx.checkSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED;
        return res;
    }
}
