/*
 * Holds the sync flags, polling interval, customer id and ESN status read from one PendingSyncInfo
 * element. The constructor moves to that element and takes the ESN attribute from its start tag.
 * It then walks each child element and passes its name and text to putProperty, which sets the
 * matching field. Fields with no matching child keep Java defaults: false, 0 and a null status.
 */
package com.valrelio.sync.mms.parsing;

import android.text.TextUtils;

import com.valrelio.sync.mms.XmlParser;

import java.io.IOException;
import java.text.ParseException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PendingSyncInfo {

    public static enum ESNStatus {
        NotFound, UnRegistered, Registered;
    }

    private boolean mAllowSync;

    private final String mEsn;

    private boolean mIsMembershipPendingSync;

    private boolean mIsSettingsPendingSync;

    private boolean mIsCoursesPendingSync;

    private int mPollingInterval;

    private int mCustomerID;

    private ESNStatus mEsnStatus;

    private boolean mIsGetDeviceLogs;

    /**
     * Flag values are compared against this text case-sensitively, so "true" or "1" reads as
     * false.
     */
    public final String TRUE = "True";

    public PendingSyncInfo(XmlParser xmlHelper) throws ParseException, XmlPullParserException,
            IOException {
        xmlHelper.moveToTag("PendingSyncInfo");

        // Must run while the parser is still on the start tag. A missing ESN attribute throws
        // ParseException.
        this.mEsn = xmlHelper.getAttributeValue("ESN");
        int event = xmlHelper.next();

        // Each child is expected to be a simple name, text, end-tag sequence. Whitespace text
        // between elements matches neither branch and is skipped. The loop stops at the
        // PendingSyncInfo end tag, compared ignoring case.
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.END_TAG) {
                if (xmlHelper.getName().equalsIgnoreCase("PendingSyncInfo")) {
                    break;
                }

            } else if (event == XmlPullParser.START_TAG) {
                String sectionName = xmlHelper.getName();
                event = xmlHelper.next();
                String valueOfTheElement = xmlHelper.getText();
                putProperty(sectionName, valueOfTheElement);
                // Steps past the child's end tag, so the trailing next below lands beyond the
                // child.
                event = xmlHelper.next();
            }
            event = xmlHelper.next();
        }

    }

    private void putProperty(String key, String value) {
        // Keys are matched ignoring case, and unknown keys are ignored.
        if (key.equalsIgnoreCase("AllowSync")) {
            this.mAllowSync = value.equals(TRUE);
        } else if (key.equalsIgnoreCase("Membership_PendingSync")) {
            this.mIsMembershipPendingSync = value.equals(TRUE);
        } else if (key.equalsIgnoreCase("Settings_PendingSync")) {
            this.mIsSettingsPendingSync = value.equals(TRUE);
        } else if (key.equalsIgnoreCase("Courses_PendingSync")) {
            this.mIsCoursesPendingSync = value.equals(TRUE);
        } else if (key.equalsIgnoreCase("Polling_Interval")) {
            // Unlike CustomerID, a non-numeric value here throws NumberFormatException out of the
            // constructor.
            this.mPollingInterval = Integer.parseInt(value);
        } else if (key.equalsIgnoreCase("CustomerID")) {
            // An empty value leaves the field unchanged, normally 0. A value that cannot be parsed
            // sets it to 0.
            if (!TextUtils.isEmpty(value)) {
                try {
                    mCustomerID = Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    mCustomerID = 0;
                }
            }
        } else if (key.equalsIgnoreCase("EsnStatus")) {
            this.mEsnStatus = parseEsnStatus(value);
        } else if (key.equalsIgnoreCase("GetDeviceLogs")) {
            this.mIsGetDeviceLogs = value.equals(TRUE);
        }
    }

    public String getEsn() {
        return this.mEsn;
    }

    public ESNStatus getEsnStatus() {
        return this.mEsnStatus;
    }

    /**
     * Get membership sync sate.
     *
     * @return state
     */
    public boolean isMembershipPendingSync() {
        return this.mIsMembershipPendingSync;
    }

    /**
     * Get settings sync sate.
     *
     * @return state
     */
    public boolean isSettingsPendingSync() {
        return this.mIsSettingsPendingSync;
    }

    /**
     * Get courses sync sate.
     *
     * @return state
     */
    public boolean isCoursesPendingSync() {
        return this.mIsCoursesPendingSync;
    }

    public boolean isGetDeviceLogs() {
        return mIsGetDeviceLogs;
    }

    /**
     * Get polling interval.
     *
     * @return polling interval
     */
    public int getPollingInterval() {
        return this.mPollingInterval;
    }

    public int getCustomerID() {
        return this.mCustomerID;
    }

    /**
     * Check if sync is needed.
     *
     * @return check result
     */
    public boolean isSyncNeeded() {
        // Example: AllowSync "True" with only Courses_PendingSync "True" gives true. Without
        // AllowSync "True" the result is false, whatever else is pending.
        return this.isAllowSync()
                && (this.isMembershipPendingSync() || this.isSettingsPendingSync()
                        || this.isCoursesPendingSync());
    }

    public boolean isAllowSync() {
        return mAllowSync;
    }

    private ESNStatus parseEsnStatus(String status) {
        // Any text other than these two values, compared ignoring case, maps to NotFound.
        // getEsnStatus returns null only when no EsnStatus child was seen.
        if (status.equalsIgnoreCase("Registered")) {
            return ESNStatus.Registered;
        }
        if (status.equalsIgnoreCase("UnRegistered")) {
            return ESNStatus.UnRegistered;
        }
        return ESNStatus.NotFound;
    }
}
