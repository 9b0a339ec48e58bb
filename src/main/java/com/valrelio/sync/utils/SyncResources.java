package com.valrelio.sync.utils;

import com.valrelio.sync.R;
import com.valrelio.sync.device.SgSyncCodes;

/**
 * Maps sync step identifiers to string resource ids. -1 means no matching text, and callers must
 * check for it before resolving a string.
 */
public final class SyncResources implements SgSyncCodes {
    /**
     * Accepts the 100xx step codes. The order of cases has no effect. These are the only codes
     * that give the OS and app texts.
     */
    public static int getStepResId(int id) {
        int resId = -1;
        switch (id) {
            case 10050:
                resId = R.string.sync_status_start;
                break;
            case 10051:
                resId = R.string.sync_status_membership;
                break;
            case 10052:
                resId = R.string.sync_status_rounds;
                break;
            case 10053:
                resId = R.string.sync_status_favorites;
                break;
            case 10054:
                resId = R.string.sync_status_dyndata;
                break;
            case 10064:
                resId = R.string.sync_status_prefs;
                break;
            case 10067:
                resId = R.string.sync_status_logs;
                break;
            case 10065:
                resId = R.string.sync_status_courses;
                break;
            case 10091:
                resId = R.string.sync_status_photos;
                break;
            case 10096:
                resId = R.string.sync_status_os;
                break;
            case 10094:
                resId = R.string.sync_status_app;
                break;
            default:
                break;
        }
        return resId;
    }

    /**
     * Accepts step numbers 1 to 10. Here prefs is 5 and dyndata is 6, both 8 and 10 give the
     * courses text, and every other number returns -1.
     */
    public static int getStepByStepId(int source) {
        int result = -1;
        switch (source) {
            case 1:
                result = R.string.sync_status_start;
                break;
            case 2:
                result = R.string.sync_status_membership;
                break;
            case 3:
                result = R.string.sync_status_rounds;
                break;
            case 4:
                result = R.string.sync_status_favorites;
                break;
            case 5:
                result = R.string.sync_status_prefs;
                break;
            case 6:
                result = R.string.sync_status_dyndata;
                break;
            case 7:
                result = R.string.sync_status_logs;
                break;
            case 8:
            case 10:
                result = R.string.sync_status_courses;
                break;
            case 9:
                result = R.string.sync_status_photos;
                break;
            default:
                break;
        }

        return result;
    }
}
