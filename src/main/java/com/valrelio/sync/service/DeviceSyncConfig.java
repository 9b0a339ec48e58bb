/*
 * Holds the settings for one device synchronization: fixed collaborators set through the Builder,
 * plus mutable options for step delays, customer id, device info and which courses to update. The
 * Builder checks the connection and MMS service before construction. A null course set means all
 * courses; otherwise only the listed cycle and course pairs are selected.
 */
package com.valrelio.sync.service;

import com.valrelio.sync.device.SgConnection;
import com.valrelio.sync.device.parsing.DeviceInfo;
import com.valrelio.sync.mms.MmsService;
import com.valrelio.sync.mms.parsing.PendingSyncInfo;
import com.valrelio.sync.service.prompt.IUserInteraction;
import com.valrelio.sync.utils.CourseSet;

public class DeviceSyncConfig {

    /**
     * Non-null, not closing and prepared for interaction at build time, because the Builder checks
     * all three.
     */
    public final SgConnection connection;
    public final MmsService mmsService;
    /**
     * May be null, since the Builder checks neither this field nor userInteraction.
     */
    public final PendingSyncInfo pendingSyncInfo;
    public final IUserInteraction userInteraction;

    /**
     * Defaults to true until setNeedDelayForSteps(false) is called.
     */
    private boolean mNeedDelayForSteps = true;
    /**
     * Stays 0 until set; no range check is made here.
     */
    private int mCustomerId = 0;
    private DeviceInfo mDeviceInfo;
    /**
     * null stands for every course, as isSpecificCoursesUpdate reports.
     */
    private CourseSet mCourseSet = null;

    private DeviceSyncConfig(SgConnection connection, MmsService mmsService, PendingSyncInfo pendingSyncInfo, IUserInteraction userInteraction) {
        this.connection = connection;
        this.mmsService = mmsService;
        this.pendingSyncInfo = pendingSyncInfo;
        this.userInteraction = userInteraction;
    }

    public boolean isNeedDelayForSteps() {
        return mNeedDelayForSteps;
    }

    public void setNeedDelayForSteps(boolean needDelayForSteps) {
        this.mNeedDelayForSteps = needDelayForSteps;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.mDeviceInfo = deviceInfo;
    }

    public DeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }

    public int getCustomerId() {
        return mCustomerId;
    }

    public void setCustomerId(int customerId) {
        this.mCustomerId = customerId;
    }

    /**
     * Set only ONE specific course.
     */
    public void setCourse(int cycle, int course) {
        // Replaces any earlier set, so only this one cycle and course pair remains selected.
        mCourseSet = new CourseSet();
        mCourseSet.add(cycle, course);
    }

    /**
     * Set required courses using CourseSet.
     * Set "null" for all courses.
     */
    public void setCourseSet(CourseSet courseSet) {
        this.mCourseSet = courseSet;
    }

    /**
     * True whenever a course set is held, even an empty one, because only null is tested.
     */
    public boolean isSpecificCoursesUpdate() {
        return mCourseSet != null;
    }

    public CourseSet getCourseSet() {
        return mCourseSet;
    }

    public static class Builder {

        private SgConnection mConnection;
        private MmsService mMmsService;
        private PendingSyncInfo mPendingSyncInfo;
        private IUserInteraction mUserInteraction;

        public Builder connection(SgConnection connection) {
            this.mConnection = connection;
            return this;
        }

        public Builder mmsService(MmsService mmsService) {
            this.mMmsService = mmsService;
            return this;
        }

        public Builder pendingSyncInfo(PendingSyncInfo pendingSyncInfo) {
            this.mPendingSyncInfo = pendingSyncInfo;
            return this;
        }

        public Builder userInteraction(IUserInteraction userInteraction) {
            this.mUserInteraction = userInteraction;
            return this;
        }

        /**
         * Checks run in this order: a null connection, then a connection whose close was demanded,
         * then one not prepared, then a null MMS service. The first failing check throws, and
         * pendingSyncInfo and userInteraction are passed through unchecked.
         */
        public DeviceSyncConfig build() {
            if (mConnection == null) {
                throw new NullPointerException("connection");
            }
            if (mConnection.isCloseDemanded()) {
                throw new IllegalArgumentException("connection.isCloseDemanded() == true");
            }
            if (!mConnection.isPreparedForInteraction()) {
                throw new IllegalArgumentException("DeviceConnection should be prepared.");
            }
            if (mMmsService == null) {
                throw new NullPointerException("mmsService");
            }
            return new DeviceSyncConfig(mConnection, mMmsService, mPendingSyncInfo, mUserInteraction);
        }
    }

}
