package com.valrelio.sync.device.touch2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.net.Uri;

import com.norvilor.bighouse.stubs.GolfDevice;
import com.norvilor.bighouse.stubs.MmsStub;
import com.valrelio.sync.device.parsing.DeviceInfo;
import com.valrelio.sync.device.parsing.FileHeader;
import com.valrelio.sync.mms.MmsService;
import com.valrelio.sync.service.DeviceSyncConfig;
import com.valrelio.sync.synchronize.SynchronizationExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** A caller syncs its Touch2 watch: its own file writer and status listener, the MMS stand-in. */
@RunWith(RobolectricTestRunner.class)
public class Touch2ConnectionTest {
    private static final String ESN = "T20000000004";

    @Test
    public void syncWritesFilesReportsStatusesAndSendsCollectedErrors() throws Exception {
        try (MmsStub mms = MmsStub.start()) {
            mms.register(ESN, 42);
            final Watch watch = new Watch();
            watch.errors.add(42);
            watch.extras.add("battery low");
            final Touch2Connection connection = new Touch2Connection(deviceInfo("0x01=001,0x02=" + ESN
                    + ",0x05=1.0,0x07=150,0x0c=0,0x13=4"), watch, watch);
            final DeviceSyncConfig config = new DeviceSyncConfig.Builder().connection(connection)
                    .mmsService(new MmsService(Uri.parse(mms.baseUri()))).build();
            config.setNeedDelayForSteps(false);
            config.setCustomerId(42);
            final SynchronizationExecutor executor = new SynchronizationExecutor(RuntimeEnvironment.getApplication(), config);
            executor.setStatusListener(watch);
            executor.start();

            assertEquals(Arrays.asList(10113, 10021, 10050, 10051, 10053, 10054, 10055), watch.codes);
            assertArrayEquals(mms.membershipData(ESN), watch.membership);
            assertArrayEquals(mms.favoritesData(ESN, ""), watch.favorites);
            assertArrayEquals(mms.dynamicData(ESN, "1001,1002"), watch.dynamicData);
            assertEquals(Collections.singletonList("Partial:[42][battery low]"), mms.stopReasons(ESN));
        }
    }

    /** The DeviceInfo file as the watch sends it, read through a file header. */
    private static DeviceInfo deviceInfo(String text) throws Exception {
        final byte[] bytes = text.getBytes();
        final FileHeader header = new FileHeader();
        header.setHeader(GolfDevice.fileHeader(bytes));
        final DeviceInfo info = new DeviceInfo();
        info.setHeader(header);
        for (int i = 0; i < bytes.length; i += 20) info.addData(Arrays.copyOfRange(bytes, i, i + 20));
        return info;
    }

    /** The caller's side: writes go to its watch, statuses and errors are collected here. */
    private static class Watch implements Touch2FileWriter, SyncStatusListener {
        final List<Integer> codes = new ArrayList<>();
        final ArrayList<Integer> errors = new ArrayList<>();
        final ArrayList<String> extras = new ArrayList<>();
        byte[] membership, favorites, dynamicData;
        String courseList;

        public void writeMembershipFile(InputStream file) { membership = read(file); }
        public String writeCourseFavourites(InputStream file) { favorites = read(file); return "1001,1002"; }
        public void writeDynamicData(byte[] file) { dynamicData = file; }
        public void writeSingleCourse(int courseId, int total, byte[] chunk) { }
        public void writeUpdate(InputStream file) { }
        public void update() { }
        public String getCourseList() { return courseList; }
        public void setCourseList(String list) { courseList = list; }
        public String getRounds() { return ""; }
        public void resetRounds() { }
        public String getLogs() { return ""; }

        public void onStatusChanged(int status) { codes.add(status); }
        public void onStatusChanged(int status, int delay) { codes.add(status); }
        public void onProgress(int value, int max) { }
        public ArrayList<String> extraReasons() { return extras; }
        public ArrayList<Integer> getErrors() { return errors; }
        public void outText(String message) { }
        public void enable() { }
        public void disable() { }

        private static byte[] read(InputStream in) {
            try {
                return in.readAllBytes();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
