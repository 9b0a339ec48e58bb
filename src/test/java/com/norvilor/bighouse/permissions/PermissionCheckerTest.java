/*
 * Robolectric tests of the permission screen. Setting up the launcher activity in the default
 * emulated state must start PermissionChecker. Its proceed button, the second child of the
 * message's parent, then starts the notification-listener settings and the Bluetooth enable
 * request, asks for fine location, and finishes the screen. With Bluetooth on, the companion
 * service listed as a notification listener and the location and internet permissions granted,
 * checkAll starts nothing.
 */
package com.norvilor.bighouse.permissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvilor.bighouse.dev.R;
import com.norvilor.bighouse.dev.ValreLioMobileDev;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionCheckerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void opensWhenSomethingIsMissingAndProceedAsksForAll() {
        final ValreLioMobileDev main = Robolectric.buildActivity(ValreLioMobileDev.class).setup().get();
        assertEquals(PermissionChecker.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        final PermissionChecker checker = Robolectric.buildActivity(PermissionChecker.class).setup().get();
        final TextView message = checker.findViewById(R.id.message_permissions);
        assertTrue(message.getText().toString().startsWith("The app needs a few permissions."));

        ((ViewGroup) message.getParent()).getChildAt(1).performClick();
        final ShadowActivity shadow = shadowOf(checker);
        final List<String> started = new ArrayList<>();
        // Drains every queued start, so the test does not depend on whether the settings screen or
        // the Bluetooth request comes first.
        for (Intent intent; (intent = shadow.getNextStartedActivity()) != null; ) started.add(intent.getAction());
        assertTrue(started.contains(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
        assertTrue(started.contains(BluetoothAdapter.ACTION_REQUEST_ENABLE));
        assertTrue(Arrays.asList(shadow.getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));
        assertTrue(checker.isFinishing());
    }

    @Test
    public void staysClosedWhenAllIsGiven() {
        BluetoothAdapter.getDefaultAdapter().enable();
        // The secure setting holds package/class entries; this one names the companion
        // notification service inside this app's package.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/com.valrelio.sgcompanion.ancsService.CompanionService");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.INTERNET);

        PermissionChecker.checkAll(app);
        // A null here means checkAll started no activity at all.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
