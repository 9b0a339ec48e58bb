/*
 * Turns system Bluetooth broadcasts into calls on protected hooks that do nothing by default;
 * subclasses override the ones they need. One receiver instance handles adapter on/off changes,
 * pairing requests and bond-state changes, and reads the relevant extras before dispatching.
 * register must run before any hook can fire, and unregister must be given a Context after
 * register. Android throws IllegalArgumentException when unregistering a receiver that is not
 * registered.
 */
package com.valrelio.devices.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import timber.log.Timber;

public class BluetoothMonitor {
  private static final String TAG = "BluetoothMonitor";

  /**
   * On KitKat and later the public framework constant is used. Older releases fall back to a
   * literal key string.
   */
  private static final String EXTRA_PAIRING_VARIANT =
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
          ? BluetoothDevice.EXTRA_PAIRING_VARIANT
          : "android.bluetooth.device.extra.PAIRING_VARIANT";

  private static final String EXTRA_PAIRING_KEY =
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
          ? BluetoothDevice.EXTRA_PAIRING_KEY
          : "android.bluetooth.device.extra.PAIRING_KEY";

  /**
   * This is used only when the intent carries no variant. The value is logged and never passed to
   * the hooks.
   */
  private static final int PAIRING_VARIANT_UNKNOWN = -1;

  private final BroadcastReceiver mReceiver =
      new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

          String action = intent.getAction();

          Timber.tag(TAG).d("Bluetooth action: %s", action);

          // Any state other than STATE_ON, including STATE_TURNING_ON or a missing extra (which
          // defaults to STATE_OFF), calls onBluetoothDisabled.
          if (BluetoothAdapter.ACTION_STATE_CHANGED.equalsIgnoreCase(action)) {
            int state =
                intent.getIntExtra(
                    BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);

            if (state == BluetoothAdapter.STATE_ON) {
              onBluetoothEnabled();
            } else {
              onBluetoothDisabled();
            }
          } else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
            BluetoothDevice device = getDevice(intent);

            int pairingVariant = intent.getIntExtra(EXTRA_PAIRING_VARIANT, PAIRING_VARIANT_UNKNOWN);
            // An absent key reads as 0, which the hook cannot tell apart from a real key of 0.
            int pairingKey = intent.getIntExtra(EXTRA_PAIRING_KEY, 0);

            Timber.tag(TAG).d(
                    "Received pairing request for device %s, pairing variant: %d",
                    BluetoothDiagnostic.printDevice(device), pairingVariant);

            onParingRequest(device, pairingKey);
          } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
            BluetoothDevice device = getDevice(intent);

            // Missing bond-state extras arrive at the hook as -1, not as a framework constant.
            int currentBondState =
                intent.getIntExtra(
                    BluetoothDevice.EXTRA_BOND_STATE, -1);
            int prevBondState =
                intent.getIntExtra(
                    BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);

            onBondStateChanged(device, currentBondState, prevBondState);
          }
        }
      };

  public void register(Context context) {
    IntentFilter iFilter = new IntentFilter();

    /*
         Bluetooth enablement
    */
    iFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

    /*
       Pairing
    */
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
      iFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
    iFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

    context.registerReceiver(mReceiver, iFilter);
  }

  public void unregister(Context context) {
    context.unregisterReceiver(mReceiver);
  }

  /**
   * getParcelableExtra returns null when the extra is absent, and that null is handed to the
   * hooks.
   */
  private BluetoothDevice getDevice(Intent intent) {
    return intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
  }

  protected void onBluetoothEnabled() {}

  protected void onBluetoothDisabled() {}

  protected void onParingRequest(BluetoothDevice device, int pairingKey) {}

  protected void onBondStateChanged(BluetoothDevice device, int currentBondState, int prevBondState) {}
}
