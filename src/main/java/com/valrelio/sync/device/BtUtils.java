/*
 * Formats Bluetooth devices as a name followed by the address in brackets, and reads a device's
 * type, with a fallback on older platforms.
 */
package com.valrelio.sync.device;

import android.bluetooth.BluetoothDevice;
import android.os.Build;

import java.util.Collection;

public class BtUtils {
    public static String toString(BluetoothDevice device) {
        return device == null ? "null" : device.getName() + " [" + device.getAddress() + "]";
    }

    public static String toString(Collection<BluetoothDevice> devices) {
        // Each device gets its own line between braces, so an empty collection gives "\n{\n}".
        StringBuilder sb = new StringBuilder();
        sb.append("\n{\n");
        for (BluetoothDevice device : devices) {
            sb.append(toString(device));
            sb.append("\n");
        }
        sb.append("}");
        return sb.toString();
    }

    public static int getBtDeviceType(BluetoothDevice device) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            return device.getType();
        // getType exists only from JELLY_BEAN_MR2 on, so every device is reported as classic
        // before that.
        return BluetoothDevice.DEVICE_TYPE_CLASSIC;
    }
}
