/*
 * Defines what a device connection offers the sync process: preparation and close state, status
 * updates, file reads that return text, and file writes. Implementations supply the transport. The
 * concrete write methods here only choose a FileType and forward to one of the two writeFile
 * overloads, byte array or stream, and writeSingleCourse fails unless a subclass overrides it.
 */
package com.valrelio.sync.device;

import android.os.Handler;

import com.valrelio.sync.device.ancs.NotificationType;
import com.valrelio.sync.device.exceptions.DeviceInteractionException;
import com.valrelio.sync.device.parsing.DeviceInfo;
import com.valrelio.sync.device.parsing.LocationInfo;
import com.valrelio.sync.progress.ProgressTrackable;
import com.valrelio.sync.synchronize.StoppedSyncNotification;

import java.io.InputStream;

/**
 * This class represents a single abstract connection with SG device.
 */
public abstract class SgConnection implements
        ProgressTrackable,
        SgSyncCodes {

    protected static final String LOG_TAG = SgConnection.class.getSimpleName();

    /**
     * Generic over the connection type so onReady receives the concrete subclass without a cast.
     */
    public static abstract class OnBasePrepareCallback<T extends SgConnection> {
        private Handler mHandler;

        public Handler getHandler() {
            return mHandler;
        }

        public void setHandler(Handler handler) {
            mHandler = handler;
        }

        public abstract void onReady(T connection);

        public abstract void onFailed();
    }

    public abstract boolean isCloseDemanded();

    public abstract void demandClose();

    public abstract boolean isClosed();

    public abstract void close();

    public abstract boolean isPreparedForInteraction();

    public abstract Integer[] getAvailableSyncSteps();

    public abstract boolean isReadyForSync(DeviceInfo deviceInfo) throws StoppedSyncNotification, DeviceInteractionException;

    public abstract void updateStatus(int status) throws DeviceInteractionException;

    /**
     * Step errors go out through the same channel as ordinary status updates.
     */
    public void sendStepError(int errorCode) throws DeviceInteractionException {
        updateStatus(errorCode);
    }

    public abstract DeviceInfo readDeviceInfo()
            throws DeviceInteractionException, StoppedSyncNotification;

    public abstract String readRounds()
            throws DeviceInteractionException, StoppedSyncNotification;

    public abstract String readLogs()
            throws DeviceInteractionException, StoppedSyncNotification;

    public abstract String readPreferences()
            throws DeviceInteractionException, StoppedSyncNotification;

    public abstract String readUserCourses()
            throws DeviceInteractionException, StoppedSyncNotification;

    public abstract String readCourses()
            throws DeviceInteractionException, StoppedSyncNotification;

    /**
     * Synchronized so a whole file write runs under the connection's lock, like the other write
     * methods.
     */
    public synchronized void writeDynamicData(byte[] dynamicData) throws DeviceInteractionException, StoppedSyncNotification {
        writeFile(
                FileType.DynamicData,
                dynamicData);
    }

    protected abstract void writeFile(FileType fileType, byte[] bytes) throws DeviceInteractionException, StoppedSyncNotification;

    protected abstract void writeFile(FileType fileType, InputStream in) throws DeviceInteractionException, StoppedSyncNotification;

    /**
     * writeUpdate and update differ only in the FileType sent, GettingUpdate versus Update; both
     * stream their data from the InputStream.
     */
    public synchronized void writeUpdate(InputStream in) throws DeviceInteractionException, StoppedSyncNotification {
        writeFile(
                FileType.GettingUpdate,
                in);
    }

    public synchronized void update(InputStream in) throws DeviceInteractionException, StoppedSyncNotification {
        writeFile(
                FileType.Update,
                in);
    }

    /**
     * The default always throws; connections that support single-course writes must override it.
     */
    public void writeSingleCourse(int courseIndex, int dynamicIndex, byte[] singleCrsData) throws DeviceInteractionException {
        throw new DeviceInteractionException("This connection does not support single course write");
    }

    public synchronized void writeCourseFavorites(byte[] data) throws DeviceInteractionException, StoppedSyncNotification {
        writeFile(
                FileType.Favorites,
                data);
    }

    public synchronized void writeMembership(byte[] data) throws DeviceInteractionException, StoppedSyncNotification {
        writeFile(
                FileType.Membership,
                data);
    }

    public abstract void checkDeviceStatus() throws DeviceInteractionException, StoppedSyncNotification;

    public abstract void checkRequestStatus() throws DeviceInteractionException, StoppedSyncNotification;

    public abstract void sendNotification(NotificationType type, String message) throws DeviceInteractionException;

    public abstract void clearIncoming();

    public abstract LocationInfo getLocation() throws StoppedSyncNotification, DeviceInteractionException;

    public abstract void resetRounds() throws DeviceInteractionException, StoppedSyncNotification;

    public abstract boolean allowSync();

    public abstract String getDeviceTag();


}
