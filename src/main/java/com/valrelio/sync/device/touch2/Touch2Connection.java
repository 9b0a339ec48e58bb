/*
 * Adapts the generic SgConnection contract to a Touch2FileWriter: each write is routed by FileType
 * to a writer method, and the writer answers reads of courses, rounds and logs. Device info is the
 * object passed in at construction, readiness and interaction checks always succeed, and close,
 * status checks, notifications and clearing incoming data do nothing. The connection never reports
 * itself closed, so its close state comes only from demandClose. Reads of preferences, user
 * courses and location throw UnsupportedOperationException.
 */
package com.valrelio.sync.device.touch2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valrelio.sync.device.FileType;
import com.valrelio.sync.device.SgConnection;
import com.valrelio.sync.device.ancs.NotificationType;
import com.valrelio.sync.device.exceptions.DeviceInteractionException;
import com.valrelio.sync.device.parsing.DeviceInfo;
import com.valrelio.sync.device.parsing.LocationInfo;
import com.valrelio.sync.progress.ProgressListener;
import com.valrelio.sync.synchronize.StoppedSyncNotification;
import com.valrelio.sync.synchronize.steps.StepIds;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

public class Touch2Connection extends SgConnection {

    /**
     * Set by demandClose and never reset here; the atomic lets a demand made on one thread be seen
     * by another thread polling isCloseDemanded.
     */
    private final AtomicBoolean mIsCloseDemanded = new AtomicBoolean(false);
    private final DeviceInfo mDeviceInfo;
    private final Touch2FileWriter mFileWriter;
    private final SyncStatusListener mSyncStatusListener;
    private ProgressListener progressListener;
    /**
     * Starts false, so allowSync reports false until setAllowSync(true) is called.
     */
    private boolean allowSync = false;

    public Touch2Connection(@NonNull DeviceInfo deviceInfo,
                            @NonNull Touch2FileWriter fileWriter,
                            @Nullable SyncStatusListener syncStatusListener) {
        mDeviceInfo = deviceInfo;
        mFileWriter = fileWriter;
        mSyncStatusListener = syncStatusListener;
    }

    @Override
    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    @Override
    public boolean allowSync() {
        return allowSync;
    }

    @Override
    @NonNull
    public String getDeviceTag() {
        // A fixed tag, independent of mDeviceInfo.
        return "SX500";
    }

    @Override
    public void clearIncoming() {

    }

    @Override
    protected void writeFile(FileType ft, byte[] file) throws DeviceInteractionException, StoppedSyncNotification {
        // Only the Membership and Favorites cases read this stream; DynamicData gets the raw
        // array.
        ByteArrayInputStream stream = new ByteArrayInputStream(file);
        switch (ft){
            case Membership:
                mFileWriter.writeMembershipFile(stream);
                break;
            case Favorites:
                // The string returned by writeCourseFavourites is handed straight to
                // setCourseList, and readCourses reads the list back with getCourseList.
                mFileWriter.setCourseList(mFileWriter.writeCourseFavourites(stream));
                break;
            case DynamicData:
                mFileWriter.writeDynamicData(file);
                break;
            default:
                // Any other FileType, GettingUpdate for example, fails with an unchecked exception
                // rather than DeviceInteractionException.
                throw new UnsupportedOperationException("Can't write a file with type - "+ft);
        }
    }

    @Override
    protected void writeFile(FileType ft, InputStream file) throws DeviceInteractionException, StoppedSyncNotification {
        switch (ft){
            // An update takes two calls: GettingUpdate passes the stream to writeUpdate, then
            // Update calls update() and ignores its own stream argument.
            case GettingUpdate:
                mFileWriter.writeUpdate(file);
                break;
            case Update:
                mFileWriter.update();
                break;
            default:
                throw new UnsupportedOperationException("Can't write a file with type - "+ft);
        }
    }

    @NonNull
    @Override
    public DeviceInfo readDeviceInfo() throws DeviceInteractionException, StoppedSyncNotification {
        return mDeviceInfo;
    }

    @Override
    public void checkRequestStatus() throws DeviceInteractionException, StoppedSyncNotification {
        // Do nothing
    }

    @Override
    public void checkDeviceStatus() throws DeviceInteractionException, StoppedSyncNotification {
        // Do nothing
    }

    @Override
    public void updateStatus(int status) throws DeviceInteractionException {
        // With no listener supplied, status changes are dropped without error.
        if (null==mSyncStatusListener) {
            return;
        }
        mSyncStatusListener.onStatusChanged(status);
    }

    @Override
    public boolean isPreparedForInteraction() {
        return true;
    }

    @Override
    public void demandClose() {
        mIsCloseDemanded.set(true);
    }

    @Override
    public boolean isCloseDemanded() {
        // isClosed is always false here, so the result reflects demandClose alone.
        return mIsCloseDemanded.get() || isClosed();
    }

    @Override
    public void close() {
        // Do nothing
    }

    @Override
    public boolean isClosed() {
        return false;
    }

    @Override
    public Integer[] getAvailableSyncSteps() {
        // Builds a new array on each call, listing the seven steps this connection offers in this
        // order.
        return new Integer[]{StepIds.VERIFY, StepIds.MEMBERSHIP, StepIds.FAVORITES, StepIds.ROUNDS, StepIds.LOGS, StepIds.DYNAMIC_DATA, StepIds.PHOTOS};
    }

    @Override
    public void sendNotification(NotificationType type, String text) throws DeviceInteractionException {
        // Do nothing
    }

    @Override
    public boolean isReadyForSync(DeviceInfo info) throws StoppedSyncNotification, DeviceInteractionException {
        return true;
    }

    @Override
    public void writeSingleCourse(int courseId, int size, byte[] chunk) throws DeviceInteractionException {
        // The size argument becomes the writer's total parameter.
        mFileWriter.writeSingleCourse(courseId, size, chunk);
    }

    @Override
    public String readCourses() throws DeviceInteractionException, StoppedSyncNotification {
        return mFileWriter.getCourseList();
    }

    @Override
    public String readLogs() throws DeviceInteractionException, StoppedSyncNotification {
        return mFileWriter.getLogs();
    }


    @Override
    public String readPreferences() throws DeviceInteractionException, StoppedSyncNotification {
        throw new UnsupportedOperationException();
    }

    @Override
    public String readRounds() throws DeviceInteractionException {
        return mFileWriter.getRounds();
    }

    @Override
    public void resetRounds() throws DeviceInteractionException, StoppedSyncNotification {
        mFileWriter.resetRounds();
    }

    @Override
    public String readUserCourses() throws DeviceInteractionException, StoppedSyncNotification {
        throw new UnsupportedOperationException();
    }

    @Override
    public LocationInfo getLocation() throws StoppedSyncNotification, DeviceInteractionException {
        throw new UnsupportedOperationException();
    }

    /**
     * The connection never sets this itself, so a caller must set it before allowSync can return
     * true.
     */
    public void setAllowSync(boolean allowSync) {
        this.allowSync = allowSync;
    }
}
