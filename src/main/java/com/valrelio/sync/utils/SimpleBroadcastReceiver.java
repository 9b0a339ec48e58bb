/*
 * Base receiver that registers itself on the stored Context for one or more actions and passes
 * each intent with a listed action to the subclass's onReceive(Intent). Register and unregister
 * are synchronized and guarded by a flag, so a second register, or an unregister before any
 * register, does nothing.
 */
package com.valrelio.sync.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class SimpleBroadcastReceiver extends BroadcastReceiver {
    private final Context mContext;
    private final List<String> mActions;
    private final IntentFilter mIntentFilter;
    private final String mAction;
    private boolean mIsRegistered = false;


    public SimpleBroadcastReceiver(Context context, String action) {
        mContext = context;
        mAction = action;
        mActions = new ArrayList<>();
        mActions.add(mAction);
        mIntentFilter = new IntentFilter(mAction);
    }

    /**
     * Rejects a null or empty array. mActions is a fixed-size list view of the caller's array, so
     * later edits to that array change what onReceive accepts, but not the registered filter.
     */
    public SimpleBroadcastReceiver(Context context, String[] actions) {
        if (actions == null || actions.length == 0) {
            throw new IllegalArgumentException();
        }
        mContext = context;
        mAction = actions[0];
        mActions = Arrays.asList(actions);
        mIntentFilter = new IntentFilter(actions[0]);
        for (int index = 1; index < actions.length; index++) {
            mIntentFilter.addAction(actions[index]);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (mActions.contains(intent.getAction())) {
            onReceive(intent);
        }
    }

    public synchronized void register() {
        if (!mIsRegistered) {
            mContext.registerReceiver(this, mIntentFilter);
            mIsRegistered = true;
        }
    }

    public synchronized void unregister() {
        if (mIsRegistered) {
            mContext.unregisterReceiver(this);
            mIsRegistered = false;
        }
    }

    protected abstract void onReceive(Intent intent);
}
