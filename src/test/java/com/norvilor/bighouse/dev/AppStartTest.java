package com.norvilor.bighouse.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.norvilor.bighouse.BigHouseApp;
import com.norvilor.bighouse.BigHouseConfig;
import com.norvilor.bighouse.sync.Sync;
import com.valrelio.devices.R;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherLoadsStartPageWithSyncPlugin() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof BigHouseApp);

        final ActivityController<ValreLioMobileDev> controller =
                Robolectric.buildActivity(ValreLioMobileDev.class).setup();
        final CordovaWebView appView = appView(controller.get());
        assertEquals(BigHouseConfig.STARTPAGE_URI + "?version=1", appView.getUrl());
        assertTrue(appView.getPluginManager().getPlugin("Sync") instanceof Sync);
    }

    private static CordovaWebView appView(CordovaActivity activity) throws Exception {
        final Field field = CordovaActivity.class.getDeclaredField("appView");
        field.setAccessible(true);
        return (CordovaWebView) field.get(activity);
    }

    @Test
    public void pinnedCategoryIdGivesItsText() {
        assertEquals("Other", RuntimeEnvironment.getApplication()
                .getString(R.string.ancs_category_other));
    }
}
