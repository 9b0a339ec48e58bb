/*
 * Registers a JavaScript sync-progress listener with the SyncManager. execute needs exactly three
 * arguments, which SyncProgressMethods parses into the JS callbacks. A JsSyncProgressListener
 * built from them is wrapped in SyncProgressListener.HandlerWrap and added to the manager's
 * listener group. getListener returns the listener from the latest successful call.
 */
package com.norvilor.bighouse.sync.action;

import com.valrelio.sync.service.SyncManager;
import com.valrelio.sync.synchronize.SyncProgressListener;
import com.norvilor.bighouse.sync.JsCaller;
import com.norvilor.bighouse.sync.JsSyncProgressListener;
import com.norvilor.bighouse.sync.SyncProgressMethods;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class ListenSyncProgressAction extends ActionBase
{
   private final SyncManager mSyncManager;
   private SyncProgressListener mSyncListener;

   public ListenSyncProgressAction(final String action, final JsCaller jsCaller, final CordovaPlugin plugin, final SyncManager syncManager)
   {
      super(action, jsCaller, plugin);
      mSyncManager = syncManager;
   }

   @Override
   public boolean execute(final JSONArray args, final CallbackContext callbackContext)
   {
      // The base call stores the callback context and has already posted an error to JS when the
      // count is not three.
      boolean correctArgumentCount = super.execute(args, callbackContext);
      if (!correctArgumentCount) {
         return false;
      }

      SyncProgressMethods syncProgressMethods;

      try {
         syncProgressMethods = new SyncProgressMethods(args, mJsCaller);
      } catch (JSONException e) {
         e.printStackTrace();
         // A parse failure returns false without posting an error to JS.
         return false;
      }
      
      // Each call replaces this field, but this class never removes a listener it added earlier,
      // so all of them stay in the group.
      mSyncListener = new SyncProgressListener.HandlerWrap(new JsSyncProgressListener(mPlugin.cordova.getActivity(), syncProgressMethods, mSyncManager));
      mSyncManager.getSyncStateListenersGroupImpl().add(mSyncListener);

      return true;
   }

   public SyncProgressListener getListener()
   {
      return mSyncListener;
   }

   @Override
   public int argLength() {
      return 3;
   }
}
