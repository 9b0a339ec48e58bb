package com.valrelio.sync.device.parsing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    @Test
    public void roundsAloneArePendingData() {
        final DeviceInfo info = new DeviceInfo();
        assertFalse(info.hasAnyPendingData());
        info.mValues.put(DeviceInfo.DEV_INFO_TYPE_SYNC_TYPE_FLAG, "1");
        assertTrue(info.hasAnyPendingData());
    }

    @Test
    public void blockFieldsAreUnsigned() {
        final DataBlock block = new DataBlock(new byte[]{(byte) 200, 0, 0, 0, 0});
        assertEquals(200, block.readUint8(0));
        block.writeUint32(1, 0xfffffffe);
        assertArrayEquals(new byte[]{(byte) 200, (byte) 0xfe, (byte) 0xff, (byte) 0xff, (byte) 0xff}, block.data);
        assertEquals(0xfffffffe, block.readUint32(1));
    }
}
