package com.valrelio.sync.device.bluetooth.ble.smartdelay;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calculates the best delay value based on previous attempts
 */
public class SmartDelay {
    /**
     * Failure count below which a smaller delay value is tried again.
     */
    private static final int MAX_FAILURES = 9;

    /**
     * Parallel arrays: mFailures[i] holds the weighted failure score of mDelays[i], so both must
     * keep the same length and order.
     */
    private final int[] mDelays;
    private final int[] mFailures;
    private final int mCount;

    /**
     * Constructor
     * @param delays Delay values to use.
     *               Should be in ascending order.
     */
    public SmartDelay(int[] delays) {
        // The caller's array is kept, not copied, so later changes to it show through here.
        mDelays = delays;
        mCount = mDelays.length;
        mFailures = new int[mCount];

        for (int i = 0; i < mCount; i++) {
            mFailures[i] = 0;
        }

    }

    /**
     * Constructor
     *
     * @param json JSON data received from {@link #toJson() toJson}
     */
    public SmartDelay(JSONObject json) throws JSONException {
        mDelays = parseIntArray(json, KEY_DELAYS);
        mCount = mDelays.length;

        mFailures = parseIntArray(json, KEY_FAILURES);

        // Both arrays are indexed together, so differing lengths would leave some delays without a
        // failure score.
        if (mFailures.length != mCount)
            throw new JSONException("Count of delays and failures must be the same");
    }

    /**
     * Shared by toJson and the JSON constructor; renaming them stops previously stored data from
     * loading.
     */
    private static final String KEY_DELAYS = "delays";
    private static final String KEY_FAILURES = "failures";

    /**
     * Export the data to a JSON object
     *
     * @return a JSON object with the data
     */
    public JSONObject toJson() throws JSONException {
        JSONObject result = new JSONObject();

        putIntArray(result, KEY_DELAYS, mDelays);
        putIntArray(result, KEY_FAILURES, mFailures);

        return result;
    }


    /**
     * To be called when a command successfully completed with the given delay value.
     * Note: It is the caller's responsibility to apply the returned delay value.
     * This might be another value than the one that was used, depending on the
     * information collected up until now.
     *
     * @param delay the delay value that was used
     * @return the delay value that will provide the most effective command execution
     */
    public synchronized int learnSuccess(int delay) {
        // convert delays value to index in array
        int index = value2Index(delay);

        // decrease failures for this value
        mFailures[index]--;

        // check failures for the next smaller value, to see if it would work better
        if (index > 0 && mFailures[index - 1] < MAX_FAILURES) {
            // Reached only while the next smaller delay scores below 9. Each failure adds 3 and
            // each success subtracts 1, so three failures (3+3+3 = 9) stop that delay from being
            // offered.
            return mDelays[index - 1];
        }

        // no change
        return delay;
    }

    /**
     * To be called when a command aborted with the given delay value.
     * Note: It is the caller's responsibility to apply the returned delay value.
     * This is the next bigger value, if there is one.
     *
     * @param delay the delay value that was used
     * @return the delay value that will provide the most effective command execution
     */
    public synchronized int learnFail(int delay) {
        // convert delays value to index in array
        int index = value2Index(delay);

        // increase failures for this value
        mFailures[index] += 3;

        // use the next bigger value
        if (index < (mCount - 1)) {
            // Moves up one slot. At the largest delay the same value is returned, while its score
            // still grows by 3.
            return mDelays[index + 1];
        }

        // there is no bigger value to use, leave delay
        return delay;
    }

    /**
     * Returns the first slot whose delay is at least the given value. With {10, 20, 40}, 15 maps
     * to 1 and 50 maps to 2. This relies on ascending order, and with no delays it returns -1.
     */
    private int value2Index(int delay) {
        int index = 0;
        while (index < mCount) {
            if (delay <= mDelays[index])
                return index;
            index++;
        }

        return mCount - 1;
    }

    /**
     * Parse a JSON array of integers to a native array
     */
    private static int[] parseIntArray(JSONObject json, String key) throws JSONException {
        JSONArray array = json.getJSONArray(key);

        // org.json getInt throws JSONException for entries that cannot be read as a number, so bad
        // data fails the whole parse.
        int[] result = new int[array.length()];
        for (int i = 0; i < array.length(); i++) {
            result[i] = array.getInt(i);
        }

        return result;
    }

    /**
     * Store a native array as a JSON array in a JSON container
     */
    private static void putIntArray(JSONObject json, String key, int[] data) throws JSONException {
        JSONArray array = new JSONArray();
        for (int value : data) {
            array.put(value);
        }
        json.put(key, array);
    }

}
