package com.valrelio.sgcompanion.ancsService;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * Convenience class for persistent elements of ANCS in shared preferences
 */
public class AncsSettings {
    /**
     * Only the address decides whether a consumer is linked. The name is kept alongside it.
     */
    private static final String
            KEY_CONSUMER_NAME = "consumer_name",
            KEY_CONSUMER_ADDRESS = "consumer_address";

    private final SharedPreferences mPrefs;

    public AncsSettings(Context context) {
        // The preferences file is named after this class's canonical name.
        mPrefs = context.getSharedPreferences(getClass().getCanonicalName(), Context.MODE_PRIVATE);
    }

    /**
     * @return `true` if a {@link #consumer(BluetoothDevice) consumer} was already set
     */
    public boolean hasConsumer() {
        // A stored name without an address does not count as a consumer.
        return !TextUtils.isEmpty(consumerAddress());
    }

    /**
     * Saves in the persistent memory the name and address of the given {@link BluetoothDevice device}
     */
    public void consumer(BluetoothDevice device) {
        // apply() writes to disk in the background. Readers in this process see the new values at
        // once.
        mPrefs.edit()
                .putString(KEY_CONSUMER_NAME, device.getName())
                .putString(KEY_CONSUMER_ADDRESS, device.getAddress())
                .apply();
    }

    /**
     * @return The name of the {@link #consumer(BluetoothDevice) consumer} saved in the device
     *  or `null` if one was never declared
     */
    public String consumerName() {
        return mPrefs.getString(KEY_CONSUMER_NAME, null);
    }

    /**
     * @return The address of the {@link #consumer(BluetoothDevice) consumer} saved in the device
     *  or `null` if one was never declared
     */
    @SuppressWarnings("WeakerAccess")
    public String consumerAddress() {
        return mPrefs.getString(KEY_CONSUMER_ADDRESS, null);
    }

    /**
     * Removes the persistent information regarding the consumer.
     */
    public void unlink() {
        // After this, hasConsumer() is false, and the next runServer() stops the service.
        mPrefs.edit()
                .remove(KEY_CONSUMER_NAME)
                .remove(KEY_CONSUMER_ADDRESS)
                .apply();
    }
}
