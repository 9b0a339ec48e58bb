/*
 * Keeps one first-run flag in the "StartupPref" preferences: isFirstRun reads it and defaults to
 * true when it is absent, and setNotFirstRun clears it. Both writes use apply, so they are saved
 * asynchronously.
 */
package com;

import android.content.Context;
import android.content.SharedPreferences;

public class Sg360Settings {
    private static final String PREF_NAME = "StartupPref";
    private static final String KEY_FIRST_RUN = "FirstRun";

    private final SharedPreferences mPrefs;

    public Sg360Settings(Context context) {
        mPrefs = context.getSharedPreferences(PREF_NAME, 0);
    }

    public boolean isFirstRun() {
        try {
            return mPrefs.getBoolean(KEY_FIRST_RUN, true);
        }
        catch (ClassCastException ex) {
            // Older versions stored the flag as an int; migrate it to a boolean
            boolean val = mPrefs.getInt(KEY_FIRST_RUN, 1) == 1;
            mPrefs.edit().putBoolean(KEY_FIRST_RUN, val).apply();
            // After migration the int is replaced by a boolean, so later reads stay in the try
            // branch.
            return val;
        }
    }

    public void setNotFirstRun() {
        mPrefs.edit().putBoolean(KEY_FIRST_RUN, false).apply();
    }
}
