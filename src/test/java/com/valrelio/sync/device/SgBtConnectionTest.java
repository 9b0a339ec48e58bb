package com.valrelio.sync.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;

import com.norvilor.bighouse.stubs.GolfDevice;
import com.norvilor.bighouse.stubs.GolfShadows;
import com.valrelio.sync.device.bluetooth.ble.LinxConnection;
import com.valrelio.sync.device.bluetooth.ble.PhoneConnection;
import com.valrelio.sync.device.bluetooth.classic.TouchConnection;
import com.valrelio.sync.device.exceptions.DeviceInteractionException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

/** Each connection kind: device info read, a file written (framing, CRC), status width, close. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GolfShadows.Adapter.class, GolfShadows.Manager.class, GolfShadows.Device.class,
        GolfShadows.Socket.class, GolfShadows.Gatt.class})
public class SgBtConnectionTest {
    private List<GolfDevice> mDevices;

    @Before
    public void devicesInRange() {
        SgBtConnection.sShouldSkipWait = true;
        mDevices = GolfDevice.inRange(RuntimeEnvironment.getApplication());
        BluetoothAdapter.getDefaultAdapter().enable();
    }

    @After
    public void restoreWait() {
        SgBtConnection.sShouldSkipWait = false;
    }

    @Test
    public void touchOverRfcommSendsOneByteStatus() throws Exception {
        assertTrue(mDevices.get(0).device.createBond());
        exchange(mDevices.get(0), TouchConnection.class, 55);
    }

    /** RFCOMM connects are retried (the device was out of reach at first), but not after close. */
    @Test
    public void touchRetriesUntilReachedAndNotAfterClose() throws Exception {
        final GolfDevice touch = mDevices.get(0);
        assertTrue(touch.device.createBond());
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.disable();
        final SgBtConnection closed = SgBtConnectionFactory.connectAsynchronous(RuntimeEnvironment.getApplication(),
                touch.device, touch.name, new SgBtConnection.OnPrepareCallback() {
                    public void onReady(SgBtConnection connection) { }
                    public void onFailed() { }
                });
        Thread.sleep(500); // the first attempt fails
        closed.close();
        adapter.enable();
        Thread.sleep(6000); // past the next retry
        assertFalse(touch.isConnected());

        adapter.disable();
        final SgBtConnection[] c = new SgBtConnection[1];
        final Thread connecting = new Thread(() -> c[0] = SgBtConnectionFactory.connectSynchronous(
                RuntimeEnvironment.getApplication(), touch.device, touch.name));
        connecting.start();
        Thread.sleep(1000);
        adapter.enable();
        connecting.join(15000);
        assertNotNull(c[0]);
        final InputStream unreadable = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("unreadable");
            }
        };
        assertThrows(DeviceInteractionException.class, () -> c[0].writeUpdate(unreadable));
        assertTrue(touch.written(FileType.GettingUpdate).isEmpty());
        c[0].close();
    }

    @Test
    public void linxOverGattSendsOneByteStatus() throws Exception {
        exchange(mDevices.get(1), LinxConnection.class, 55);
    }

    @Test
    public void lx5OverGattSendsTwoByteStatus() throws Exception {
        exchange(mDevices.get(2), PhoneConnection.class, 10055);
    }

    private static void exchange(GolfDevice d, Class<?> kind, int statusSeen) throws Exception {
        final SgBtConnection c = SgBtConnectionFactory.connectSynchronous(RuntimeEnvironment.getApplication(), d.device, d.name);
        assertTrue(kind.isInstance(c));
        assertEquals(d.esn, c.readDeviceInfo().getEsn());
        final byte[] membership = new byte[45]; // the last 20-byte packet is short
        for (int i = 0; i < membership.length; i++) membership[i] = (byte) (i * 37);
        c.writeMembership(membership);
        c.updateStatus(10055);
        c.checkDeviceStatus(); // answered after the status update
        assertArrayEquals(membership, d.written(FileType.Membership).get(0));
        assertEquals(Collections.singletonList(statusSeen), d.statusCodes());
        c.close();
        assertTrue(c.isClosed());
        assertFalse(d.isConnected());
    }
}
