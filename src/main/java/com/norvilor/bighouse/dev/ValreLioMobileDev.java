/*
 * Cordova activity that loads the start page with the app's version code added as a query
 * parameter, then asks PermissionChecker to prompt for anything missing. It also watches Cordova
 * messages to note when the first page's spinner stops.
 */
package com.norvilor.bighouse.dev;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.norvilor.bighouse.BigHouseConfig;
import com.norvilor.bighouse.permissions.PermissionChecker;

import org.apache.cordova.CordovaActivity;

import timber.log.Timber;

public class ValreLioMobileDev extends CordovaActivity {
    private final static String LOG_TAG = ValreLioMobileDev.class.getSimpleName();

    private static boolean sFirstPage = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The flag is static and outlives activity instances, so each create resets it.
        sFirstPage = true;
        super.onCreate(savedInstanceState);
        super.init();

        // Stays 0 if the package lookup fails, so the page is loaded with ?version=0.
        int version = 0;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        final String url = BigHouseConfig.STARTPAGE_URI + "?version=" + version;

        super.loadUrl(url);
        Timber.tag(LOG_TAG).v("Start page: %s", url);

        PermissionChecker.checkAll(this);
    }

    @Override
    public Object onMessage(String id, Object data) {
        // Only a "spinner" message with data "stop" (case-insensitive) clears the flag; every
        // message is still passed on to Cordova.
        if(sFirstPage && id.equalsIgnoreCase("spinner") && data != null && data.toString().equalsIgnoreCase("stop")) {
            sFirstPage = false;
        }

        return super.onMessage(id, data);
    }
}
