package com.valrelio.sync.device.parsing;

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
}
