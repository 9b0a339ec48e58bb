package com.norvilor.bighouse.sync.action;

import com.norvilor.bighouse.sync.JsCaller;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

/**
 * Base class of all actions
 */
public class ActionBase
{
   protected final String mAction;
   protected final CordovaPlugin mPlugin;
   protected final JsCaller mJsCaller;
   protected CallbackContext mCallbackContext;

   public ActionBase(final String action, final JsCaller jsCaller, final CordovaPlugin plugin)
   {
      mAction = action;
      mJsCaller = jsCaller;
      mPlugin = plugin;
   }

   // These are default implementations of execute method, var args will be ignored.
   // Base class execute methods should be called first and return value observed by 
   // sub class
   public boolean execute(final JSONArray args, final CallbackContext callbackContext)
   {
      // Stored before the length check because a wrong count posts its error through this context.
      mCallbackContext = callbackContext;
      return isExpectedArgsLength(argLength(), args);
   }

   protected void postErrorToJs(final String errorMessage)
   {
      mCallbackContext.error(errorMessage);
   }

   /**
    * Posts the error to JS itself, so a caller only has to return false. For example, 1 argument
    * to an action expecting 2 reports "... 2 are expected."
    */
   private boolean isExpectedArgsLength(final int length, final JSONArray args)
   {
      boolean passed = false;

      if (args.length() == length) {
         passed = true;
      }

      if (!passed) {
         postErrorToJs("Incorrect number of arguments for " + mAction + ". " + length + " are expected.");
      }

      return passed;
   }

   /**
    * Subclasses return the exact number of JS arguments they read; 0 means none.
    */
   public int argLength()
   {
      return 0;
   }
}
