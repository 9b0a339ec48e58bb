/*
 * One Bluetooth device found by ScanAction, keyed there by its ESN and later serialised for
 * JavaScript. The paired flag starts from the device's bond state and changes only through
 * pairDevice and unpairDevice, which go through ActionHelper. Customer ID and allow-sync keep
 * their defaults until setPendingInfo copies them from MMS pending sync info.
 */
package com.norvilor.bighouse.sync.action;

import android.bluetooth.BluetoothDevice;

import com.valrelio.sync.mms.parsing.PendingSyncInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds info of a device discovered during scan.
 */
public class DeviceInfo
{
   private final BluetoothDevice mDevice;
   private final String mName;
   private final boolean mIsBle;
   private final String mEsn;
   /**
    * Not final because pairDevice and unpairDevice update it.
    */
   private boolean mIsPaired;

   // Members that come from pending sync info, will be default if no pending info
   private int mCustomerId = 0;
   private boolean mIsAllowSync = false;
   private PendingSyncInfo mPendingSyncInfo;

   DeviceInfo(final BluetoothDevice device, final String deviceName, final String esn, boolean isBle)
   {
      mDevice = device;
      mName = deviceName;
      mEsn = esn;
      mIsBle = isBle;
      // Taken once at construction; later bond changes made outside this class are not reflected.
      mIsPaired = device.getBondState() == BluetoothDevice.BOND_BONDED;
   }

   public BluetoothDevice getDevice()
   {
      return mDevice;
   }

   public String getDeviceName()
   {
      return mName;
   }

   public boolean isPaired()
   {
      return mIsPaired;
   }

   public PendingSyncInfo getPendingSyncInfo()
   {
      return mPendingSyncInfo;
   }

   public void setPendingInfo(final PendingSyncInfo pendingInfo)
   {
      // pendingInfo must be non-null because it is dereferenced at once to copy the customer ID
      // and the allow-sync flag.
      mPendingSyncInfo = pendingInfo;
      mCustomerId = mPendingSyncInfo.getCustomerID();
      mIsAllowSync = mPendingSyncInfo.isAllowSync();
   }

   JSONObject toJson()
   {
      JSONObject json = null;

      try {
         json = new JSONObject()
                   .put("deviceName", mName)
                   .put("esn", mEsn);

         // The device type comes only from the BLE flag passed in by the scanner.
         if (mIsBle) {
            json.put("deviceType", "LINX");
         } else {
            json.put("deviceType", "TOUCH");
         }

         // "active" only when pending info is set and its ESN status is Registered; it stays
         // "unregistered" when no pending info was attached.
         String membershipStatus = "unregistered";
         if (mPendingSyncInfo != null
                && mPendingSyncInfo.getEsnStatus() == PendingSyncInfo.ESNStatus.Registered)
         {
            membershipStatus = "active";
         }
         json.put("isPaired", mIsPaired)
             .put("customerID", mCustomerId)
             .put("lastSynced", JSONObject.NULL)
             .put("membershipStatus", membershipStatus)
             .put("lastSynced", JSONObject.NULL)
             .put("allowSync", mIsAllowSync)
             .put("membershipDescription", JSONObject.NULL)
             .put("membershipExpiry", JSONObject.NULL);

      } catch (JSONException e) {
         // If one of the first puts throws, json is still null and null is returned; a later
         // failure returns a partly filled object.
         e.printStackTrace();
      }

      return json;
   }

   public void pairDevice() throws Exception
   {
      // The flag changes only when createBond returns true; a false result leaves it as it was.
      if (ActionHelper.createBond(mDevice)) {
         mIsPaired = true;
      }
   }

   public void unpairDevice() throws Exception
   {
      if (ActionHelper.removeBond(mDevice)) {
         mIsPaired = false;
      }
   }
}
