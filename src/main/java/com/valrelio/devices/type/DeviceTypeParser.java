/*
 * Works out a device model and serial (esn) from a Bluetooth device name or a file path by
 * matching regular expressions, and is used as a fluent builder whose setters return this. name()
 * clears the model, serial and name, then tries the patterns in a fixed order. A successful match
 * sets all three together. bluetoothDevice feeds in the device's reported name, or a substitute
 * looked up by its address. Setters that change state are synchronized, but the getters are not.
 */
package com.valrelio.devices.type;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceTypeParser {
  /**
   * Group 1 captures the 12-character serial, and the surrounding .* lets it appear anywhere in
   * the name. For example, "LINX-7X0000000001" gives esn "7X0000000001" and type LINX.
   */
  private static final Pattern PATTERN_LINX1 = Pattern.compile(".*(7X\\d{10}).*");
  private static final Pattern PATTERN_LINX_GT = Pattern.compile(".*(7G\\d{10}).*");
  /**
   * A literal prefix is required before the serial but is left out of the esn. For example,
   * "GT18G0000000001" gives esn "8G0000000001".
   */
  private static final Pattern PATTERN_GT1 = Pattern.compile(".*GT1(8G\\d{10}).*");
  private static final Pattern PATTERN_GT2 = Pattern.compile(".*GT2(8G\\d{10}).*");
  private static final Pattern PATTERN_SW2 = Pattern.compile(".*(7P[a-zA-Z\\d]{10}).*");
  private static final Pattern PATTERN_SR1 = Pattern.compile(".*(7Q[a-zA-Z\\d]{10}).*");
  private static final Pattern PATTERN_LX3 = Pattern.compile(".*(7R[a-zA-Z\\d]{10}).*");
  private static final Pattern PATTERN_LX4 = Pattern.compile(".*(7S[a-zA-Z\\d]{10}).*");
  private static final Pattern PATTERN_AW = Pattern.compile(".*(AB[a-zA-Z\\d]{10}).*");
  private static final Pattern PATTERN_LX2 = Pattern.compile(".*(AE[a-zA-Z\\d]{10}).*");
  /**
   * Matches a path ending in scl. Group 1 is the base name, so "/data/round_1.scl" gives esn
   * "round_1" and type FILE.
   */
  private static final Pattern PATTERN_SCF_FILE =
      Pattern.compile("[_a-zA-Z0-9\\-\\./]+/([_a-zA-Z0-9\\-]+).scl");

  private DeviceType mType = DeviceType.UNKNOWN;
  private String mEsn;

  private String mName;

  private BluetoothDevice mBluetoothDevice;

  /**
   * name() resets the type, so a type set here only survives if it is called after name.
   */
  public synchronized DeviceTypeParser type(DeviceType type) {
    mType = type;
    return this;
  }

  public DeviceType type() {
    return mType;
  }

  /**
   * A name that matches no pattern leaves mName and mEsn null and the type UNKNOWN. The same
   * happens for a null or empty name, via the early return.
   */
  public synchronized DeviceTypeParser name(String name) {
    mName = null;
    mEsn = null;
    mType = DeviceType.UNKNOWN;

    if (TextUtils.isEmpty(name)) return this;

    // The file pattern is tried first, so a path such as "/x/LINX-7X0000000001.scl" is classed as
    // FILE, not LINX.
    if (matches(name, PATTERN_SCF_FILE, DeviceType.FILE)) return this;

    matches(name, PATTERN_SR1, DeviceType.SR1);

    if (matches(name, PATTERN_LX3, DeviceType.LX3)) return this;

    if (matches(name, PATTERN_LX4, DeviceType.LX4)) return this;

    if (matches(name, PATTERN_LINX1, DeviceType.LINX)) return this;

    if (matches(name, PATTERN_LINX_GT, DeviceType.LINXGT)) return this;

    if (matches(name, PATTERN_AW, DeviceType.LX5)) return this;

    if (matches(name, PATTERN_LX2, DeviceType.LX2)) return this;

    if (matches(name, PATTERN_SW2, DeviceType.SW2)) return this;

    if (matches(name, PATTERN_GT1, DeviceType.GT1)) return this;

    matches(name, PATTERN_GT2, DeviceType.GT2);

    return this;
  }

  public String name() {
    return mName;
  }

  /**
   * This overrides the serial from name(), but a later name() call clears it again.
   */
  public synchronized DeviceTypeParser esn(String esn) {
    mEsn = esn;
    return this;
  }

  public String esn() {
    return mEsn;
  }

  public synchronized DeviceTypeParser bluetoothDevice(BluetoothDevice device) {
    // getName() may return null, in which case the two-argument overload falls back to the address
    // lookup.
    return bluetoothDevice(device, device.getName());
  }

  public DeviceTypeParser bluetoothDevice(BluetoothDevice device, String name) {
    mBluetoothDevice = device;

    // Without a reported name, fall back to a known name looked up by the device address.
    name(!TextUtils.isEmpty(name) ? name : substituteDeviceName(device.getAddress()));

    return this;
  }

  public BluetoothDevice bluetoothDevice() {
    return mBluetoothDevice;
  }

  /**
   * Matcher.matches requires the whole string to match, which is why most patterns are wrapped in
   * .*. On failure the fields are left exactly as they were.
   */
  private boolean matches(String name, Pattern pattern, DeviceType type) {
    Matcher m = pattern.matcher(name);
    if (!m.matches()) return false;

    mName = name;
    mEsn = m.group(1);
    mType = type;

    return true;
  }

  /**
   * Returns a fixed name for a few known addresses, and null otherwise. name() then treats the
   * null as empty and leaves the type UNKNOWN.
   */
  private static String substituteDeviceName(String address) {
    if (address.equals("D1:2A:57:EB:79:3A")) {
      return "GT18G1435000102";
    } else if (address.equals("C5:C2:D2:9E:58:51")) {
      return "LINX-7X2412200007";
    } else if (address.equals("CB:9A:AC:55:8B:D0")) {
      return "LINX-7G0519700013";
    } else if (address.equals("E3:82:43:5F:61:68")) {
      return "GT28G2519600008";
    } else if (address.equals("F0:9B:40:48:4D:9C")) {
      return "GT18G1435001291";
    } else if (address.equals("EA:BB:0D:D8:CF:4B")) {
      return "LX3-7R0733900015";
    } else {
      return null;
    }
  }
}
