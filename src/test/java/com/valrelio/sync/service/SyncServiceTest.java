package com.valrelio.sync.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.norvilor.bighouse.stubs.GolfDevice;
import com.norvilor.bighouse.stubs.GolfShadows;
import com.norvilor.bighouse.stubs.MmsStub;
import com.valrelio.sync.device.SgBtConnection;
import com.valrelio.sync.service.status.SyncStepStatus;
import com.valrelio.sync.synchronize.SyncException;
import com.valrelio.sync.synchronize.SyncProgressListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** A caller binds SyncService and lets its Poller sync the stand-ins (steps keep their real pauses). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GolfShadows.Adapter.class, GolfShadows.Manager.class, GolfShadows.Device.class,
        GolfShadows.Socket.class, GolfShadows.Gatt.class})
public class SyncServiceTest {
    @After
    public void restoreWait() {
        SgBtConnection.sShouldSkipWait = false;
    }

    @Test
    public void pollerSyncsRegisteredDevicesInRangeUntilStopped() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        SgBtConnection.sShouldSkipWait = true;
        try (MmsStub mms = MmsStub.start()) {
            mms.register("9T0000000001", 7); // TOUCH1 (bonded) and LX5 (scanned) are another customer's
            mms.register("AB0000000003", 7);
            final List<GolfDevice> devices = GolfDevice.inRange(app);
            BluetoothAdapter.getDefaultAdapter().enable();
            shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
            devices.get(0).device.createBond();
            // Android would create the service, deliver the start intent and hand its binder over.
            final ServiceController<SyncService> service = Robolectric.buildService(SyncService.class).create();
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SyncService.class), service.get().onBind(null));

            final SyncServiceBindHelper helper = new SyncServiceBindHelper(app, Uri.parse(mms.baseUri()));
            helper.startService();
            service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
            final SyncInterface[] bound = new SyncInterface[1];
            assertTrue(helper.bindService(s -> bound[0] = s));
            shadowMainLooper().idle();
            final SyncInterface sync = bound[0];
            sync.setCustomerId(42);
            final List<String> lines = new CopyOnWriteArrayList<>();
            sync.setPollingProgressPublisher(new PollingProgressListener() {
                public void onLogInfo(String message) { lines.add(message); }
                public void onLogError(BluetoothDevice device, Exception ex) { lines.add("error " + ex); }
            });
            final CountDownLatch stopped = new CountDownLatch(1);
            sync.getSyncStateListenersGroup().add(new Progress() {
                public void onStopped() { stopped.countDown(); }
            });
            // Robolectric's clock starts near 0; on a wall clock the first server check is due at once.
            shadowMainLooper().idleFor(Duration.ofMillis(Poller.DEFAULT_DELAY_MS + 1));
            assertTrue(sync.ensurePollingRunning());

            // First round: the server asks for LINX (membership pending); next: LINX's own pending data.
            final String linx = devices.get(1).esn;
            for (long end = System.nanoTime() + 150_000_000_000L; mms.stopReasons(linx).size() < 2 && System.nanoTime() < end; ) {
                shadowMainLooper().idle();
                Thread.sleep(100);
            }
            sync.stop();
            assertTrue(stopped.await(20, TimeUnit.SECONDS));
            shadowMainLooper().idle();

            assertEquals(Arrays.asList("Success", "Success"), mms.stopReasons(linx));
            assertTrue(mms.stopReasons(devices.get(0).esn).isEmpty() && mms.stopReasons(devices.get(2).esn).isEmpty());
            assertNotNull(mms.uploaded(linx, "CGT1.0_rounddata"));
            assertTrue(lines.contains("Not Registered To Customer: \nSky 9T0000000001 [00:11:22:33:44:01]"));
            assertTrue(lines.contains("Server demands to sync device: \nLINX-7X0000000002 [00:11:22:33:44:02]"));
            assertTrue(lines.contains("LINX-7X0000000002 [00:11:22:33:44:02] demands sync"));
        }
    }

    @Test
    public void destroyedServiceStopsPolling() throws Exception {
        try (MmsStub mms = MmsStub.start()) {
            final ServiceController<SyncService> service = Robolectric.buildService(SyncService.class,
                    new Intent().putExtra("mms_uri_extra", Uri.parse(mms.baseUri()))).create().startCommand(0, 1);
            final SyncInterface sync = service.get();
            sync.setCustomerId(42);
            final CountDownLatch stopped = new CountDownLatch(1);
            sync.getSyncStateListenersGroup().add(new Progress() {
                public void onStopped() { stopped.countDown(); }
            });
            assertTrue(sync.ensurePollingRunning());
            Thread.sleep(1000); // into its first round
            service.destroy();
            assertTrue(stopped.await(20, TimeUnit.SECONDS));
        }
    }

    private static class Progress implements SyncProgressListener {
        public void onStarted() { }
        public void onProgress(int stepId, float stepProgress, float totalProgress) { }
        public void onStepStatusChanged(int taskId, SyncStepStatus.Code status) { }
        public void onStepError(int taskId, SyncException e) { }
        public void onWholeSyncError(SyncException e) { }
        public void onCompleted() { }
        public void onStopped() { }
    }
}
