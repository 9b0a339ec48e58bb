/*
 * Callback for sync status, progress, messages and error lists; Touch2Connection calls only
 * onStatusChanged(int).
 */
package com.valrelio.sync.device.touch2;

import java.util.ArrayList;

public interface SyncStatusListener {

    void onStatusChanged(int status);

    void onStatusChanged(int status, int delay);
    void onProgress(int value, int max);

    ArrayList<String> extraReasons();
    ArrayList<Integer> getErrors();
    void outText(String message);

    void enable();

    void disable();
}
