/*
 * Runs a timed Bluetooth scan requested from JavaScript with a customer ID and a callback function
 * name. execute clears the shared device map and asks BtScannerFactory to make sure Bluetooth is
 * on. When that succeeds, already connected devices are added and the scanner started on the
 * Cordova thread pool, and a handler timer stops the scan after 30 seconds. Found devices are
 * filtered by DeviceRecognizer and stored by ESN. Publishing attaches MMS pending sync info and
 * passes the JSON list to the named JS function.
 */
package com.norvilor.bighouse.sync.action;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.valrelio.devices.bluetooth.BluetoothDiagnostic;
import com.valrelio.sync.device.bluetooth.BtEnabledChecker;
import com.valrelio.sync.device.bluetooth.BtScannerFactory;
import com.valrelio.sync.device.bluetooth.RequestInterface;
import com.valrelio.sync.device.scan.DeviceRecognizer;
import com.valrelio.sync.device.scan.Scanner;
import com.valrelio.sync.device.scan.ScannerListener;
import com.valrelio.sync.mms.MmsException;
import com.valrelio.sync.mms.MmsService;
import com.valrelio.sync.mms.parsing.PendingSyncInfo;
import com.norvilor.bighouse.sync.JsCaller;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

import timber.log.Timber;

public class ScanAction extends ActionBase
{
   private static final String TAG = "ScanAction";
   /**
    * Multiplied by 1000 because postDelayed takes milliseconds.
    */
   private static final int SCAN_TIMEOUT_SEC = 30;
   /** The scan started last; an earlier one that times out after it publishes nothing. */
   private static ScanAction sLatestScan;
   /**
    * Shared with the caller and cleared on each execute; keying by ESN makes a repeated discovery
    * of one device a no-op.
    */
   private final HashMap<String, DeviceInfo> mDevicesMap;
   private final MmsService mMmsService;
   /**
    * new Handler() binds to the looper of the thread that builds this action, so the
    * stop-and-publish runnable runs on that thread.
    */
   private final Handler mScanStopHandler = new Handler();
   private String mCustomerId;
   private String mCallbackMethodName;
   private Scanner mScanner;
   private RequestInterface.ResultListener mResultListener;
   /**
    * Set again in execute alongside the base class field, so the error path below posts to the
    * latest request.
    */
   private CallbackContext mCallbackContext;

   private final BtEnabledChecker mBtChecker = new BtEnabledChecker() {

      @Override
      public void completed(final boolean success)
      {
         if (success) {
            mPlugin.cordova.getThreadPool().execute(() -> {
               addConnectedDevices();
               Timber.v("Start scanning");
               mScanner.start();
            });

            mScanStopHandler.postDelayed(() -> {
               Timber.v("Stopping scanner");
               mScanner.stop();
               Timber.v("Scanner stopped");
               // Only the newest scan publishes: if scan A starts and scan B starts 10 s later,
               // A's timer at 30 s stops A's scanner but publishes nothing, and B publishes at 40
               // s.
               if (sLatestScan == ScanAction.this) publishDeviceList();
            }, SCAN_TIMEOUT_SEC * 1000);

         } else {
            // Bluetooth could not be enabled, so JS gets error code 1 and no timer is posted.
            mCallbackContext.error(1);
         }
      }

      @Override
      public void startActivityForResult(final Intent intent, final int requestCode)
      {
         // An anonymous plugin takes the activity result first, so the listener the factory
         // registered can consume it; if there is none or it returns false, the result goes on to
         // the real plugin.
         mPlugin.cordova.startActivityForResult(new CordovaPlugin()
         {
            @Override
            public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
            {
               if (mResultListener == null || !mResultListener.onResult(requestCode, resultCode, data)) {
                  mPlugin.onActivityResult(requestCode, resultCode, data);
               }
            }
         }, intent, requestCode);
      }

      @Override
      public void setResultListener(final RequestInterface.ResultListener listener)
      {
         mResultListener = listener;
      }
   };

   /**
    * RSSI is ignored; only the device and its advertised name are used.
    */
   private final ScannerListener mScannerListener = (scanner, device, name, rssi) -> processDevice(device, name);

   public ScanAction(final String action, final JsCaller jsCaller, final CordovaPlugin plugin,
                     final HashMap<String, DeviceInfo> devicesMap, final MmsService mmsService)
   {
      super(action, jsCaller, plugin);
      mDevicesMap = devicesMap;
      mMmsService = mmsService;
      Timber.tag(TAG);
   }

   @Override
   public boolean execute(final JSONArray args, final CallbackContext callbackContext)
   {
      boolean correctArgumentCount = super.execute(args, callbackContext);
      if (!correctArgumentCount) {
         return false;
      }

      try {
         // Index 0 is the customer ID, later parsed as an int when publishing; index 1 is the JS
         // function name. A JSON failure returns false without posting an error.
         mCustomerId = args.getString(0);
         mCallbackMethodName = args.getString(1);
      } catch (JSONException e) {
         return false;
      }

      mCallbackContext = callbackContext;
      // Set before scanning so that timers from earlier scans skip publishing.
      sLatestScan = this;

      mDevicesMap.clear();

      // enable bluetooth if not and start scan
      startScanBluetooth();
      return true;
   }

   private void startScanBluetooth()
   {
      BtScannerFactory factory = new BtScannerFactory(mPlugin.cordova.getActivity());
      int compatibilityStatus = factory.getAndroidCompatibilityStatus(mPlugin.cordova.getActivity());

      // Status 3: no Bluetooth scanning possible, publish the list as it is
      if (BtScannerFactory.BluetoothCompatibilityStatus.NO_BLUETOOTH_ON_ANDROID_DEVICE != compatibilityStatus) {
         // The scanner is created before the checker is registered, because completed starts it.
         mScanner = factory.createScanner(mScannerListener);
         factory.setBtEnabledChecker(mBtChecker);
         factory.ensureBluetoothEnabled();
      } else {
         // The map was just cleared, so this publishes an empty list "[]".
         publishDeviceList();
      }
   }

   private void processDevice(final BluetoothDevice device, final String name)
   {
      DeviceRecognizer recognizer = DeviceRecognizer.parse(name);

      if (!recognizer.type.isSyncable()) {
         Timber.v("Found device is not sky golf device");
         return;
      }

      String esn = recognizer.esn;
      // Without a parsed ESN, the device name becomes the map key.
      if (esn == null) {
         Timber.v("onFoundDevice set ESN = name");
         esn = name;
      }

      // The first discovery of an ESN wins; later sightings do not replace its DeviceInfo.
      if (mDevicesMap.containsKey(esn)) {
         // Already have this one
         return;
      }

      Timber.v("onFoundDevice name=%s ESN=%s", name, esn);
      DeviceInfo info = new DeviceInfo(device, name, esn, recognizer.type.isBleSync());
      mDevicesMap.put(esn, info);
   }

   private void addConnectedDevices()
   {
      BluetoothManager btManager = (BluetoothManager) mPlugin.cordova.getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
      if (btManager == null) {
         Timber.tag(TAG).w("Could not get BluetoothManager. Not checking connected devices");
         return;
      }

      int supports = BluetoothProfile.GATT | BluetoothProfile.A2DP | BluetoothProfile.HEADSET;

      List<BluetoothDevice> devices = btManager.getConnectedDevices(supports);
      for (BluetoothDevice device : devices) {
         Timber.tag(TAG).i("Device is already connected and needs processing %s", BluetoothDiagnostic.printDevice(device));
         // Connected devices go through the same filter and run before the scanner starts in the
         // same task, so they are present before any scan results.
         processDevice(device, device.getName());
      }
   }

   private void publishDeviceList()
   {
      // MMS is queried only when at least one device was found.
      if (mDevicesMap.size() > 0) {
         try {
            Timber.v("call MMS getPendingSyncInfo");
            // Integer.parseInt throws NumberFormatException for a non-numeric customer ID, and
            // this method does not catch it.
            List<PendingSyncInfo> pendingSyncInfos = mMmsService.getPendingSyncInfo(mDevicesMap.keySet(),
                                                                                    Integer.parseInt(mCustomerId));
            Timber.v("getPendingSyncInfo returns " + pendingSyncInfos.size() + " elements");

            // Attach the pending sync info to the matching devices
            for (PendingSyncInfo pendingInfo : pendingSyncInfos) {
               // requireNonNull throws if MMS returns an ESN that has no entry in the map.
               Objects.requireNonNull(mDevicesMap.get(pendingInfo.getEsn())).setPendingInfo(pendingInfo);
            }
         } catch (MmsException e) {
            // On an MMS failure the devices are still published, with default customer ID,
            // allow-sync false and "unregistered".
            Timber.w("getPendingSyncInfo MmsException. Message: %s", e.getMessage());
         }
      }

      Timber.v("publishDeviceList");
      JSONArray devicesJson = new JSONArray();
      for (DeviceInfo info : mDevicesMap.values()) {
         devicesJson.put(info.toJson());
      }

      Timber.v("publishDeviceList : %s", devicesJson);
      // The whole list goes as a single JSON string argument to the JS function named in execute.
      mJsCaller.callJs(mCallbackMethodName, devicesJson.toString());
   }

   @Override
   public int argLength()
   {
      // Customer ID and callback method name.
      return 2;
   }
}
