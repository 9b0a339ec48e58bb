/*
 * Turns sync error codes from the library's Errors interface into localized messages. A static
 * table maps each code to a string resource name, and getString resolves that name against the
 * app's package each time it is called.
 */
package com.norvilor.bighouse.sync;

import android.content.Context;
import android.content.res.Resources;
import android.util.SparseArray;

import com.valrelio.sync.synchronize.Errors;

public class SyncErrorDecoder implements Errors {
    /**
     * Keyed by error code; filled once in the static block below.
     */
    private static final SparseArray<String> sMapping = new SparseArray<>();

    static {
        // SparseArray.append is optimized for keys larger than all existing ones and still inserts
        // correctly otherwise.
        sMapping.append(NOT_SET, "not_implemented");
        sMapping.append(READ_DEVICE_INFO, "dev_initialization");
        sMapping.append(DEVICE_STATUS_DONE, "dev_status_done");
        sMapping.append(DEVICE_STATUS_FAILED, "dev_status_failed");
        sMapping.append(DEVICE_STATUS_STEP_FAILED, "dev_status_step_failed");
        sMapping.append(BEGIN_TRANSACTION, "mms_cannot_begin_transaction");
        sMapping.append(STORE_MEMBERSHIP, "device_cannot_write_membership");
        sMapping.append(FAILED_DEVICE, "failed_device");
        sMapping.append(FAILED_MMS, "failed_mms");
        sMapping.append(GET_ROUNDS, "device_sync_rounds");
        sMapping.append(UPLOAD_ROUNDS, "mms_sync_rounds");
        sMapping.append(GET_USER_COURSES_LIST, "device_read_courses");
        sMapping.append(GET_FAVORITES, "mms_get_favorite_pack");
        sMapping.append(STORE_FAVORITES, "device_write_courses");
        sMapping.append(STOP_TRANSACTION, "mms_cannot_stop_transaction");
        sMapping.append(UPDATE_STATUS, "device_update_status");
        sMapping.append(STORE_LOGS, "device_sync_logs");
        sMapping.append(UPLOAD_LOGS, "mms_sync_logs");
        sMapping.append(STORE_PREFERENCES, "device_sync_preferences");
        sMapping.append(UPLOAD_PREFERENCES, "mms_sync_preferences");
        sMapping.append(GET_USER_COURSES, "device_sync_user_courses");
        sMapping.append(UPLOAD_USER_COURSES, "mms_sync_user_courses");
    }

    private final Context mContext;

    public SyncErrorDecoder(final Context ctx) {
        mContext = ctx;
    }

    public String getString(final int id) {
        final String packageName = mContext.getPackageName();
        final Resources resources = mContext.getResources();
        // Codes not in the table fall back to the resource name cannot_decode_error.
        final String name = sMapping.get(id, "cannot_decode_error");
        // getIdentifier returns 0 when no string has that name, and getString(0) then throws
        // Resources.NotFoundException, so every name in the table needs a matching string
        // resource.
        final int resId = resources.getIdentifier(name, "string", packageName);
        return mContext.getString(resId);
    }
}
