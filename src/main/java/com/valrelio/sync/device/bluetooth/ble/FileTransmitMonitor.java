/*
 * Keeps a SmartDelay learner for a device type and turns each transfer outcome into a new write
 * delay. The constructor restores the learner from JSON in SharedPreferences, or builds a fresh
 * one from the delay_ranges resource when nothing is stored or the JSON fails to parse.
 * onTransmitResult updates the learner, saves both the new delay and the learner state, and
 * returns the delay. SW2 devices use separate keys, so their learning never mixes with other
 * devices.
 */
package com.valrelio.sync.device.bluetooth.ble;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valrelio.sync.R;
import com.valrelio.sync.device.FileType;
import com.valrelio.sync.device.TransferStatus;
import com.valrelio.sync.device.bluetooth.ble.smartdelay.SmartDelay;
import com.valrelio.sync.device.scan.DeviceType;

import org.json.JSONException;
import org.json.JSONObject;

public class FileTransmitMonitor {

    private static final String LOG_CAT = FileTransmitMonitor.class.getSimpleName();

    /**
     * The same delay key is passed by BaseBLEConnection to its superclass to read the starting
     * delay.
     */
    private static final String KEY_DELAY = "linx_write_delay";
    private static final String KEY_DELAY_SW2 = "sw2_write_delay";
    private static final String KEY_LEARNING = "learning";
    private static final String KEY_LEARNING_SW2 = "learning_sw2";

    private final SharedPreferences mPreferences;
    private final SmartDelay mLearning;
    private final String mKeyDelay;
    private final String mKeyLearning;

    public FileTransmitMonitor(Context context, DeviceType type) {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mKeyDelay = getPrefKeyDelay(type);
        mKeyLearning = getPrefKeyLearning(type);

        SmartDelay smartDelay = null;
        if (mPreferences.contains(mKeyLearning)) {
            String json = mPreferences.getString(mKeyLearning, "");
            try {
                JSONObject obj = new JSONObject(json);
                smartDelay = new SmartDelay(obj);
            } catch (JSONException e) {
                Log.w(LOG_CAT, "Cannot parse json of learning: " + json, e);
            }
        }
        if (smartDelay == null) {
            int[] range = context.getResources().getIntArray(R.array.delay_ranges);
            smartDelay = new SmartDelay(range);
        }
        mLearning = smartDelay;
    }

    public int onTransmitResult(
            FileType type,
            int delayUsed,
            int bytesNeeded,
            int bytesTransmitted,
            TransferStatus status) {
        int newDelay;
        // Any status other than Success counts as a failure, including statuses derived from
        // device error codes.
        if (status == TransferStatus.Success) {
            newDelay = mLearning.learnSuccess(delayUsed);
        } else {
            newDelay = mLearning.learnFail(delayUsed);
        }
        JSONObject json;
        try {
            json = mLearning.toJson();
        } catch (JSONException e) {
            // This exception is raised inside writeFile's finally block, where it would replace
            // any exception already being thrown.
            throw new RuntimeException("Cannot form json from machine learning object", e);
        }
        final SharedPreferences.Editor editPreference = mPreferences.edit();
        // The delay is stored as a decimal string.
        editPreference.putString(mKeyDelay, Integer.toString(newDelay));
        // The learner state is saved only when toJson gives an object; the delay is saved either
        // way.
        if (json != null) {
            editPreference.putString(mKeyLearning, json.toString());
        }
        // apply writes in the background, so the call does not block the transfer thread.
        editPreference.apply();
        return newDelay;
    }

    /**
     * Static because the BaseBLEConnection constructor needs the key in its super call, before any
     * instance exists.
     */
    public static String getPrefKeyDelay(DeviceType type){
        if (type == DeviceType.SW2){
            return KEY_DELAY_SW2;
        }
        return KEY_DELAY;
    }

    private String getPrefKeyLearning(DeviceType type){
        if (type == DeviceType.SW2){
            return KEY_LEARNING_SW2;
        }
        return KEY_LEARNING;
    }
}
