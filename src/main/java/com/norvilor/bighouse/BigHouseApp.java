/*
 * Application class that plants a debug Timber logger at startup and caches, for the process,
 * whether this is the app's first run.
 */
package com.norvilor.bighouse;

import android.app.Application;
import android.content.Context;

import com.Sg360Settings;

import timber.log.Timber;

public class BigHouseApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Timber.plant(new Timber.DebugTree());
    }

    private static int isFirstRun = -1;

    public static int isFirstRun(final Context ctx) {
        // -1 means not yet read: the first call reads the stored flag and clears it, so later
        // calls in this process return the cached 1 or 0.
        if (isFirstRun == -1) {
            final Sg360Settings settings = new Sg360Settings(ctx);
            isFirstRun = settings.isFirstRun() ? 1 : 0;
            settings.setNotFirstRun();
        }
        return isFirstRun;
    }
}
