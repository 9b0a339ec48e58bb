package com.valrelio.sgcompanion.ancsService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattServer;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import com.norvilor.bighouse.stubs.WatchStub;
import com.valrelio.devices.ancs.AttributesParser;
import com.valrelio.devices.ancs.enums.Attribute;
import com.valrelio.sglib.diagnostic.digest.Digest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WatchStub.ServerShadow.class)
public class CompanionServiceTest {
    /**
     * A fixed post time lets the DATE attribute be compared exactly.
     */
    private static final long WHEN = 1700000000000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private WatchStub watch;
    private ServiceController<CompanionService> controller;

    /** The watch is stored as a sync of the LX5 does; the service starts as resetServer asks. */
    private CompanionService startLinked() {
        watch = new WatchStub();
        new AncsSettings(app).consumer(watch.device());
        CompanionService.resetServer(app);
        // resetServer only queues a start intent; the test builds and starts the service from that
        // intent itself.
        controller = Robolectric.buildService(CompanionService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        watch.subscribe();
        return controller.get();
    }

    /**
     * Only the package, id and title vary. Subtext, text, time, category and priority are fixed,
     * so the attributes sent are known.
     */
    private static StatusBarNotification posted(String pkg, int id, String title) {
        Notification n = new Notification.Builder(RuntimeEnvironment.getApplication(), "chat")
                .setContentTitle(title).setSubText("Anna").setContentText("At noon").setWhen(WHEN)
                .setCategory(Notification.CATEGORY_MESSAGE).setPriority(Notification.PRIORITY_HIGH).build();
        return new StatusBarNotification(pkg, pkg, id, null, 10001, 0, n, Process.myUserHandle(), null, WHEN);
    }

    private static byte[] source(int event, int uid) {
        // flags 2 (important), category 4 (social)
        return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) event).put((byte) 2).put((byte) 4).put((byte) 0).putInt(uid).array();
    }

    @Test
    public void withoutConsumerServiceStopsItself() {
        // With no stored consumer, the service stops itself as soon as it is created.
        CompanionService service = Robolectric.buildService(CompanionService.class).create().get();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void resetServerOpensAncsServerAndLinksToWatch() {
        CompanionService service = startLinked();
        assertFalse(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(watch.server()).isConnectedToDevice(watch.device()));
        // The digest records each link's state under the ANCS Server section, and the consumer
        // entry includes the watch's name.
        assertEquals("Connected", Digest.instance().get("ANCS Server", "Peripheral"));
        assertEquals("Connected " + WatchStub.NAME, Digest.instance().get("ANCS Server", "Consumer"));
        controller.destroy();
        assertTrue(shadowOf(watch.peripheral()).isClosed()); // the link to the watch is let go
    }

    @Test
    public void postedModifiedRemovedReachWatch() {
        CompanionService service = startLinked();
        StatusBarNotification sbn = posted("com.example.chat", 7, "Lunch");
        service.onNotificationPosted(sbn);
        // Posting the same notification twice gives event 0 and then event 1, and its removal
        // gives event 2 with flags cleared. The fourth post, for another package, sends no record,
        // so the watch gets exactly three.
        service.onNotificationPosted(sbn);
        service.onNotificationRemoved(sbn);
        service.onNotificationPosted(posted("com.google.android.gm", 0, "Mail"));

        // The uid is the hashCode of the key, so one key always gets the same uid.
        int uid = sbn.getKey().hashCode();
        assertEquals(3, watch.notifications.size());
        assertArrayEquals(source(0, uid), watch.notifications.get(0));
        assertArrayEquals(source(1, uid), watch.notifications.get(1));
        byte[] removed = source(2, uid);
        removed[1] = 0;
        assertArrayEquals(removed, watch.notifications.get(2));
    }

    @Test
    public void dataDescriptorWriteReplaysAllAndAttributesOfUidFollow() throws Exception {
        CompanionService service = startLinked();
        StatusBarNotification lunch = posted("com.example.chat", 7, "Lunch");
        service.onNotificationPosted(lunch);
        service.onNotificationPosted(posted("com.example.chat", 8, "Tea"));
        // Writing the data descriptor makes the service replay every current notification as
        // attributes.
        watch.writeDataDescriptor();
        int uid = lunch.getKey().hashCode();
        watch.getAttributes(uid + 1); // unknown: nothing
        watch.getAttributes(uid);

        // Waits up to 5 s for nine blocks: two replays and the requested notification, three
        // blocks each.
        List<byte[]> blocks = WatchStub.await(watch.data, 9, 5000);
        assertEquals(9, blocks.size()); // 3 blocks per notification
        AttributesParser parser = new AttributesParser();
        StringBuilder titles = new StringBuilder();
        for (byte[] block : blocks) {
            // Each block must fit in one 20-byte GATT value.
            assertTrue(block.length <= 20);
            parser.add(block);
            // DATE is the last attribute, so a complete parse marks one finished notification. The
            // two replays may come in either order.
            if (parser.isComplete(new Attribute[]{Attribute.DATE})) titles.append(parser.getAttr(Attribute.TITLE)).append(' ');
        }
        assertTrue(titles.toString(), titles.toString().matches("(Lunch Tea|Tea Lunch) Lunch "));
        assertEquals(uid, parser.getNotificationId());
        assertEquals("Anna", parser.getAttr(Attribute.SUBTITLE));
        assertEquals("At noon", parser.getAttr(Attribute.MESSAGE));
        assertEquals(new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US).format(new Date(WHEN)),
                parser.getAttr(Attribute.DATE));
    }

    @Test
    public void unlinkForgetsWatchAndServiceStops() throws Exception {
        CompanionService service = startLinked();
        service.onNotificationPosted(posted("com.example.chat", 7, "Lunch"));
        watch.writeDataDescriptor(); // its details are still being sent when the unlink comes
        WatchStub.await(watch.data, 1, 5000);
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Uncaught exceptions on other threads are collected, so a crash while sending during the
        // unlink fails the test instead of passing unseen.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            watch.unlink();
            Thread.sleep(500);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertEquals("[]", crashes.toString());
        // The unlink removes the stored consumer.
        assertFalse(new AncsSettings(app).hasConsumer());

        // The start queued since startLinked now finds no consumer, so the service stops itself.
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void bluetoothBackOnRestartsServer() {
        CompanionService service = startLinked();
        BluetoothGattServer before = watch.server();
        // Bluetooth going off and back on must close the old GATT server and open a new one.
        for (int state : new int[]{BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_ON}) {
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                    .putExtra(BluetoothAdapter.EXTRA_STATE, state));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(before).isClosed());
        assertNotSame(before, watch.server());

        // The watch reconnects and subscribes to the new server, after which posts reach it again.
        watch.connect();
        watch.subscribe();
        StatusBarNotification sbn = posted("com.example.chat", 7, "Lunch");
        service.onNotificationPosted(sbn);
        assertArrayEquals(source(0, sbn.getKey().hashCode()), watch.notifications.get(0));
    }
}
