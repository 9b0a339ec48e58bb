/*
 * Robolectric checks that the app runs with its own Application class, and that setting up the dev
 * launcher activity loads the start page with version=1 as its query. The Sync plug-in must also
 * be registered under that name in the Cordova plug-in manager. A second check reads a string from
 * the devices module's R class through the app's resources, so those resources must be merged into
 * the app.
 */
package com.norvilor.bighouse.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.norvilor.bighouse.BigHouseApp;
import com.norvilor.bighouse.BigHouseConfig;
import com.norvilor.bighouse.stubs.PageStub;
import com.norvilor.bighouse.sync.Sync;
import com.valrelio.devices.R;

import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherLoadsStartPageWithSyncPlugin() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof BigHouseApp);

        final ActivityController<ValreLioMobileDev> controller =
                Robolectric.buildActivity(ValreLioMobileDev.class).setup();
        // PageStub exposes the Cordova web view of the activity it wraps.
        final CordovaWebView appView = new PageStub(controller.get()).appView;
        assertEquals(BigHouseConfig.STARTPAGE_URI + "?version=1", appView.getUrl());
        assertTrue(appView.getPluginManager().getPlugin("Sync") instanceof Sync);
    }

    @Test
    public void pinnedCategoryIdGivesItsText() {
        assertEquals("Other", RuntimeEnvironment.getApplication()
                .getString(R.string.ancs_category_other));
    }
}
