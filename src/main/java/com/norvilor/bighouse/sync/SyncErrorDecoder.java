package com.norvilor.bighouse.sync;

import android.content.Context;
import android.content.res.Resources;
import android.util.SparseArray;

import com.valrelio.sync.synchronize.Errors;

public class SyncErrorDecoder implements Errors {
    private static final SparseArray<String> sMapping = new SparseArray<>();

    static {
        sMapping.append(-1, "not_implemented");
        sMapping.append(1, "dev_initialization");
        sMapping.append(2, "dev_status_done");
        sMapping.append(3, "dev_status_failed");
        sMapping.append(4, "dev_status_step_failed");
        sMapping.append(5, "mms_cannot_begin_transaction");
        sMapping.append(9, "device_cannot_write_membership");
        sMapping.append(6, "failed_device");
        sMapping.append(7, "failed_mms");
        sMapping.append(10, "device_sync_rounds");
        sMapping.append(11, "mms_sync_rounds");
        sMapping.append(12, "device_read_courses");
        sMapping.append(13, "mms_get_favorite_pack");
        sMapping.append(14, "device_write_courses");
        sMapping.append(8, "mms_cannot_stop_transaction");
        sMapping.append(15, "device_update_status");
        sMapping.append(16, "device_sync_logs");
        sMapping.append(17, "mms_sync_logs");
        sMapping.append(18, "device_sync_preferences");
        sMapping.append(19, "mms_sync_preferences");
        sMapping.append(20, "device_sync_user_courses");
        sMapping.append(21, "mms_sync_user_courses");
    }

    private final Context mContext;

    public SyncErrorDecoder(final Context ctx) {
        mContext = ctx;
    }

    public String getString(final int id) {
        final String packageName = mContext.getPackageName();
        final Resources resources = mContext.getResources();
        final String er = sMapping.get(id, "cannot_decode_error");
        final int resId = resources.getIdentifier(sMapping.get(id, er), "string", packageName);
        return mContext.getString(resId);
    }
}
