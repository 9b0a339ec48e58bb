/*
 * Static helpers that the actions share for Bluetooth and app launching. Bonds on a
 * BluetoothDevice are created or removed through reflection, and DeviceInfo pairs and unpairs
 * through these two methods. The default adapter and the BLE system feature are summarised as a
 * small JSON object, an installed app is started through its launch intent, and the adapter's
 * enabled state is reported as 0 or 1.
 */
package com.norvilor.bighouse.sync.action;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionHelper
{
   public static boolean createBond(final BluetoothDevice device) throws Exception
   {
      // createBond is looked up by reflection at run time and its boolean result is returned as
      // is; any lookup or invocation failure reaches the caller as an Exception.
      Class<?> btDevice = Class.forName("android.bluetooth.BluetoothDevice");
      Method createBond = btDevice.getMethod("createBond");
      return (boolean) createBond.invoke(device);
   }

   public static boolean removeBond(final BluetoothDevice device) throws Exception
   {
      Class<?> btDevice = Class.forName("android.bluetooth.BluetoothDevice");
      Method removeBond = btDevice.getMethod("removeBond");
      return (boolean) removeBond.invoke(device);
   }

   public static JSONObject getBluetoothInfo(final Context context)
   {
      // Stays empty when there is no default adapter, so that case serialises as
      // {"supported":false,"bluetoothType":""}.
      String bluetoothType = "";
      BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
      boolean isBlueToothSupported = (adapter != null);

      // 1) bluetoothType is classic when bluetooth is present
      if (isBlueToothSupported) {
         bluetoothType = "classic";
      }

      // 2) Then if the BLE feature exists on the system change bluetoothType
      if (isBlueToothSupported
          && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
      {
         // BLE overrides classic, so a device with the LE feature reports only "ble".
         bluetoothType = "ble";
      }

      try {
         JSONObject json = new JSONObject();
         json.put("supported", isBlueToothSupported).put("bluetoothType", bluetoothType);
         return json;
      } catch (JSONException e) {
         // Callers get null rather than an exception when building the JSON fails.
         return null;
      }
   }

   public static boolean launchApp(final Context context, final String packageName)
   {
      // Null when the package has no launchable activity, for example when it is not installed.
      Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);

      if (intent == null) {
         return false;
      }

      context.startActivity(intent);
      return true;
   }
   
   public static int isBluetoothEnabled()
   {
      // 1 only when an adapter exists and is enabled; no adapter and a disabled adapter both give
      // 0.
      int result = 0;
      
      final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

      if (adapter != null){
         if (adapter.isEnabled()){
            result = 1;
         }
      }
      
      return result;
   }
}
