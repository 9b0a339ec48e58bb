/*
 * Wraps a Cordova web view so Java code can call a named global JavaScript function with a raw
 * argument string.
 */
package com.norvilor.bighouse.sync;

import org.apache.cordova.CordovaWebView;

public class JsCaller {
    private final CordovaWebView mCordovaWebView;

    public JsCaller(CordovaWebView webView) {
        mCordovaWebView = webView;
    }

    public void callJs(String functionName, String args) {
        // args is inserted verbatim, so callers must pass valid JavaScript literals such as quoted
        // strings or JSON.
        mCordovaWebView.sendJavascript("javascript:" + functionName + "(" + args + ");");
    }
}
