/*
 * Lets a caller start an activity for a result and have that result sent to a listener.
 */
package com.valrelio.sync.device.bluetooth;

import android.content.Intent;

public interface RequestInterface {
    void startActivityForResult(Intent intent, int requestCode);
    void setResultListener(ResultListener resultListener);
    interface ResultListener {
        /**
         * Returns whether this listener handled the given request code.
         */
        boolean onResult(int requestCode, int resultCode, Intent data);
    };
}
