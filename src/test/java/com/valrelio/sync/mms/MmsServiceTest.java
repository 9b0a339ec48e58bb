package com.valrelio.sync.mms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.net.Uri;

import com.norvilor.bighouse.stubs.MmsStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MmsServiceTest {
    @Test
    public void errorStatusGivesStatusErrorExceptionWithItsCode() throws Exception {
        try (MmsStub mms = MmsStub.start()) {
            MmsService service = new MmsService(Uri.parse(mms.baseUri()));
            service.startMobileTransaction("9T0000000001", "1.0", "Sync", 1, MmsService.DEVICE_TAG_TOUCH);
            service.stopMobileTransaction("Success");

            MmsStatusErrorException e = assertThrows(MmsStatusErrorException.class,
                    () -> service.uploadMobileData(MmsService.DATA_TAG_ROUND, "data"));
            assertEquals(MmsStub.BAD_TOKEN, e.code);
        }
    }
}
