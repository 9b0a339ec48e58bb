/*
 * Turns Bluetooth devices and GATT status and connection-state codes into short texts for log
 * lines. Every method is static and returns the text "null" for a null device instead of throwing.
 * A device prints as its name, or as its address when the name is null, followed by the address
 * and the raw bond-state integer. Known GATT statuses and profile connection states map to their
 * constant names, and any other code falls back to a label that carries the raw number.
 */
package com.valrelio.devices.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

/**
 * Readable texts of Bluetooth objects and codes, for the logs.
 */
public final class BluetoothDiagnostic {
  /**
   * The class holds only static helpers, so it is never instantiated.
   */
  private BluetoothDiagnostic() {
  }

  public static String printDevice(BluetoothDevice device) {
    if (device == null) {
      return "null";
    }
    // The bond state stays the raw int, so BOND_BONDED prints as 12 rather than as a name.
    return printDeviceName(device) + " [" + device.getAddress() + "], bond state: " + device.getBondState();
  }

  public static String printDeviceName(BluetoothDevice device) {
    if (device == null) {
      return "null";
    }
    final String name = device.getName();
    // getName can return null when no name is known, so the address is used instead and the log
    // still identifies the device.
    return name == null ? device.getAddress() : name;
  }

  public static String printGattStatus(int status) {
    switch (status) {
      case BluetoothGatt.GATT_SUCCESS:
        return "GATT_SUCCESS";
      case BluetoothGatt.GATT_READ_NOT_PERMITTED:
        return "GATT_READ_NOT_PERMITTED";
      case BluetoothGatt.GATT_WRITE_NOT_PERMITTED:
        return "GATT_WRITE_NOT_PERMITTED";
      case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION:
        return "GATT_INSUFFICIENT_AUTHENTICATION";
      case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED:
        return "GATT_REQUEST_NOT_SUPPORTED";
      case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION:
        return "GATT_INSUFFICIENT_ENCRYPTION";
      case BluetoothGatt.GATT_INVALID_OFFSET:
        return "GATT_INVALID_OFFSET";
      case BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH:
        return "GATT_INVALID_ATTRIBUTE_LENGTH";
      case BluetoothGatt.GATT_CONNECTION_CONGESTED:
        return "GATT_CONNECTION_CONGESTED";
      case BluetoothGatt.GATT_FAILURE:
        return "GATT_FAILURE";
      default:
        // An unlisted code such as 200 prints as "GATT status 200", so a code missing from the
        // cases above never loses its value.
        return "GATT status " + status;
    }
  }

  public static String printConnectionState(int state) {
    switch (state) {
      case BluetoothProfile.STATE_DISCONNECTED:
        return "STATE_DISCONNECTED";
      case BluetoothProfile.STATE_CONNECTING:
        return "STATE_CONNECTING";
      case BluetoothProfile.STATE_CONNECTED:
        return "STATE_CONNECTED";
      case BluetoothProfile.STATE_DISCONNECTING:
        return "STATE_DISCONNECTING";
      default:
        return "state " + state;
    }
  }
}
