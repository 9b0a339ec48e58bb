/*
 * Client-side wrapper that starts, binds and unbinds SyncService, with every intent carrying the
 * MMS URI extra. bindService stores the callback, and the ServiceConnection fills mBoundService
 * and calls that callback once the service binder arrives. getService returns null until then and
 * again after unbinding or disconnection.
 */
package com.valrelio.sync.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

public class SyncServiceBindHelper {
    private final Context mContext;
    private final Uri mMmsUri;
    private boolean mIsBound;
    private SyncInterface mBoundService;

    public void stopService() {
        mContext.stopService(new Intent(mContext, SyncService.class));
    }

    public interface ConnectionCallback {
        void onServiceConnected(SyncInterface syncInterface);
    }

    private ConnectionCallback mCallback;

    public SyncServiceBindHelper(Context ctx, Uri mmsUri) {
        // The URI is required up front because it is put into every start and bind intent, and the
        // service builds its MmsService from it.
        if (mmsUri == null)
            throw new NullPointerException("mmsUri");

        mContext = ctx;
        mMmsUri = mmsUri;
    }

    public SyncInterface getService() {
        // Null before the first connection, after unbindService, and after onServiceDisconnected
        // has cleared mBoundService.
        return mIsBound ? mBoundService : null;
    }

    public ComponentName startService() {


        return mContext.startService(syncServiceIntent());
    }

    private Intent syncServiceIntent() {

        return new Intent(mContext, SyncService.class)
                .putExtra(SyncInterface.MMS_URI_EXTRA, mMmsUri);
    }

    public boolean bindService(ConnectionCallback cb) {
        mCallback = cb;
        // BIND_AUTO_CREATE creates the service if needed, but binding does not run onStartCommand,
        // so startService is still needed before ensurePollingRunning.
        return mContext.bindService(syncServiceIntent(), mConnection, Context.BIND_AUTO_CREATE);
    }

    public void unbindService() {
        Log.v("SyncServiceBindHelper", "doUnbindService");
        // Guarded so that unbinding twice, or before any connection, does not call unbindService;
        // an exception from it is only logged and the flag is still cleared.
        if (mIsBound) {
            try {
                Log.v("SyncServiceBindHelper", "mContext.unbindService");
                mContext.unbindService(mConnection);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mIsBound = false;
        }
    }

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.v("SyncServiceBindHelper", "onServiceConnected");
            // The cast expects SyncService's LocalBinder, which is what an in-process bind
            // delivers.
            mBoundService = ((SyncService.LocalBinder) iBinder).getSyncInterface();
            mIsBound = true;
            if (mCallback != null)
                mCallback.onServiceConnected(mBoundService);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

            Log.v("SyncServiceBindHelper", "onServiceDisconnected");
            // mIsBound stays true here, so a later unbindService still unbinds the connection.
            mBoundService = null;
        }
    };
}
