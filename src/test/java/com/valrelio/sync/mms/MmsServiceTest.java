package com.valrelio.sync.mms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.net.Uri;

import com.norvilor.bighouse.stubs.MmsStub;
import com.valrelio.sync.mms.parsing.FavoritesDownloadInfo;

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

    @Test
    public void formValuesArriveAsWritten() throws Exception {
        try (MmsStub mms = MmsStub.start()) {
            MmsService service = new MmsService(Uri.parse(mms.baseUri()));
            service.startMobileTransaction("9T0000000001", "1.0", "Sync", 1, MmsService.DEVICE_TAG_TOUCH);
            String data = "Café 20€ a+b=c \\ d/e";
            service.uploadMobileData(MmsService.DATA_TAG_ROUND, data);
            assertEquals(data, mms.uploaded("9T0000000001", MmsService.DEVICE_TAG_TOUCH + "_" + MmsService.DATA_TAG_ROUND));
        }
    }

    @Test
    public void unreadableCourseCountIsAnMmsException() {
        assertThrows(MmsException.class, () -> new FavoritesDownloadInfo("<FavoritesDownloadInfo><Status State=\"Ok\"/>"
                + "<DownloadType>Full</DownloadType><CourseCount></CourseCount></FavoritesDownloadInfo>"));
    }
}
