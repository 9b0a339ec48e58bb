/*
 * Maps sync progress identifiers to the string resources shown as status text. getStepResId takes
 * the codes from SgSyncCodes, which the class implements so those constants can be used
 * unqualified, and getStepByStepId takes the StepIds constants; both return -1 when no string is
 * mapped.
 */
package com.valrelio.sync.utils;

import com.valrelio.sync.R;
import com.valrelio.sync.device.SgSyncCodes;
import com.valrelio.sync.synchronize.steps.StepIds;

public final class SyncResources implements SgSyncCodes {
    public static int getStepResId(int id) {
        // Callers must check for -1 before passing the result to a resource lookup.
        int resId = -1;
        switch (id) {
            case SYNC_START:
                resId = R.string.sync_status_start;
                break;
            case SYNC_MEMBERSHIP:
                resId = R.string.sync_status_membership;
                break;
            case SYNC_ROUNDS:
                resId = R.string.sync_status_rounds;
                break;
            case SYNC_FAVORITES:
                resId = R.string.sync_status_favorites;
                break;
            case SYNC_DYNAMICDATA:
                resId = R.string.sync_status_dyndata;
                break;
            case SYNC_PREFERENCES:
                resId = R.string.sync_status_prefs;
                break;
            case SYNC_LOGS:
                resId = R.string.sync_status_logs;
                break;
            case SYNC_USER_COURSES:
                resId = R.string.sync_status_courses;
                break;
            case SYNC_PHOTOS:
                resId = R.string.sync_status_photos;
                break;
            // Only this method has strings for the OS and application updates; getStepByStepId
            // returns -1 for any id outside its listed cases.
            case SYNC_OS:
                resId = R.string.sync_status_os;
                break;
            case SYNC_APPLICATION:
                resId = R.string.sync_status_app;
                break;
            default:
                break;
        }
        return resId;
    }

    public static int getStepByStepId(int stepId) {
        int result = -1;
        switch (stepId) {
            // VERIFY shares the start-of-sync string with SYNC_START in the other method.
            case StepIds.VERIFY:
                result = R.string.sync_status_start;
                break;
            case StepIds.MEMBERSHIP:
                result = R.string.sync_status_membership;
                break;
            case StepIds.ROUNDS:
                result = R.string.sync_status_rounds;
                break;
            case StepIds.FAVORITES:
                result = R.string.sync_status_favorites;
                break;
            case StepIds.PREFERENCES:
                result = R.string.sync_status_prefs;
                break;
            case StepIds.DYNAMIC_DATA:
                result = R.string.sync_status_dyndata;
                break;
            case StepIds.LOGS:
                result = R.string.sync_status_logs;
                break;
            // Both the full course list and a single course show the same courses status string.
            case StepIds.USER_COURSES:
            case StepIds.SINGLE_COURSE:
                result = R.string.sync_status_courses;
                break;
            case StepIds.PHOTOS:
                result = R.string.sync_status_photos;
                break;
            default:
                break;
        }

        return result;
    }
}
