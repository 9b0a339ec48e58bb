/*
 * Stand-in for the app's remote start page (BigHouseConfig.STARTPAGE_URI), as Cordova sees it: the
 * page finishes loading, sends cordova.exec(ok, fail, "Sync", action, args) through Cordova's plug-in
 * manager and takes what the plug-in sends back to it from Cordova's message queue.
 */
package com.norvilor.bighouse.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.NativeToJsMessageQueue;

import java.lang.reflect.Field;

public class PageStub {
    /** What the page gets: a result ("s..." string, "n..." number, JSON ...) or a JavaScript call. */
    public interface Receiver {
        void result(String callbackId, boolean success, String payload);

        void js(String statement);
    }

    public final CordovaWebView appView;
    private final NativeToJsMessageQueue mQueue;

    /** The page of the activity's web view has loaded. */
    public PageStub(CordovaActivity activity) throws ReflectiveOperationException {
        appView = field(CordovaActivity.class, "appView", activity);
        mQueue = field(CordovaWebViewImpl.class, "nativeToJsMessageQueue", appView);
        final WebView webView = (WebView) appView.getView();
        shadowOf(webView).getWebViewClient().onPageStarted(webView, appView.getUrl(), null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, appView.getUrl());
        mQueue.setBridgeMode(0); // messages wait in the queue until receive() takes them
    }

    public void exec(String action, String callbackId, String args) {
        appView.getPluginManager().exec("Sync", action, callbackId, args);
    }

    /** Takes the waiting messages: "len S|F keep status callbackId payload" results, "len J js" calls. */
    public void receive(Receiver receiver) {
        for (String packed; (packed = mQueue.popAndEncode(false)) != null; ) {
            for (int i = 0; i < packed.length() && packed.charAt(i) != '*'; ) {
                final int space = packed.indexOf(' ', i);
                final int end = space + 1 + Integer.parseInt(packed.substring(i, space));
                final String message = packed.substring(space + 1, end);
                if (message.charAt(0) == 'J') {
                    receiver.js(message.substring(1));
                } else {
                    final String[] parts = message.split(" ", 3);
                    receiver.result(parts[1], message.charAt(0) == 'S', parts.length > 2 ? parts[2] : "");
                }
                i = end;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Class<?> type, String name, Object owner) throws ReflectiveOperationException {
        final Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }
}
