/*
 * Holds the names of the JavaScript progress, success and failure callbacks and turns sync events
 * into calls on them through JsCaller. Progress events become a JSON object with the overall
 * percent and a nested step record, passed as a literal argument.
 */
package com.norvilor.bighouse.sync;

import android.text.TextUtils;

import com.valrelio.sync.service.status.SyncStepStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncProgressMethods {
    private final JsCaller mJsCaller;
    private String mProgressJsFunctionName;
    private String mSuccessJsFunctionName;
    private String mFailJsFunctionName;

    /**
     * args must hold the three names in the order progress, success, failure; getString throws
     * JSONException if one is absent, and an empty name raises IllegalArgumentException.
     */
    public SyncProgressMethods(final JSONArray args, final JsCaller jsCaller) throws JSONException {
        mJsCaller = jsCaller;

        mProgressJsFunctionName = args.getString(0);
        mSuccessJsFunctionName = args.getString(1);
        mFailJsFunctionName = args.getString(2);

        if (TextUtils.isEmpty(mProgressJsFunctionName)
                || TextUtils.isEmpty(mSuccessJsFunctionName)
                || TextUtils.isEmpty(mFailJsFunctionName)) {
            throw new IllegalArgumentException(args.toString() + " is not expected.");
        }
    }

    public void onSyncSucceeded() {
        // Success passes a fixed, already quoted JavaScript string.
        mJsCaller.callJs(mSuccessJsFunctionName, "'Sync succeeded'");
    }

    public void onSyncFailed(final String message) {
        // quote wraps and escapes the message as a JSON string literal, which JavaScript accepts
        // as an argument.
        mJsCaller.callJs(mFailJsFunctionName, JSONObject.quote(message));
    }

    public void onStepFailed(final int stepId, final int percentInStep,
                             final int globalPercent, final String message) {
        // Failures are published with status FAILED and the error text as errorMessage.
        onPublishState(stepId, percentInStep, globalPercent, message, SyncStepStatus.Code.FAILED);
    }

    public void onStepProgress(final int stepId, final int percentInStep, final int globalPercent) {
        // Progress is published with status IN_PROGRESS and the text "Progress".
        onPublishState(stepId, percentInStep, globalPercent, "Progress", SyncStepStatus.Code.IN_PROGRESS);
    }

    public void onPublishState(final int stepId, final int percentInStep, final int globalPercent,
                               final String message, final SyncStepStatus.Code status) {
        try {
            // For step 3 at 50 with 20 overall, the object has globalPercent 20 and step {id 3,
            // percent 50, status code, errorMessage}; a null message becomes "".
            final JSONObject json = new JSONObject()
                    .put("globalPercent", globalPercent)
                    .put("step", new JSONObject()
                            .put("id", stepId)
                            .put("percent", percentInStep)
                            .put("status", status.getIntValue())
                            .put("errorMessage", message == null ? "" : message));
            mJsCaller.callJs(mProgressJsFunctionName, json.toString());
        } catch (JSONException e) {
            // A JSON failure is only printed, and no call reaches JavaScript.
            e.printStackTrace();
        }
    }
}
