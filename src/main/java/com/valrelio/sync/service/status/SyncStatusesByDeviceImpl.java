/*
 * Keeps one DeviceStatus per Bluetooth address: addDevice creates entries, updateStatus replaces
 * them, and lookups return null for unknown addresses.
 */
package com.valrelio.sync.service.status;

import android.bluetooth.BluetoothDevice;

import java.util.HashMap;
import java.util.List;

public class SyncStatusesByDeviceImpl implements SyncStatusesByDevice {
	private final HashMap<String, DeviceStatus> mStatusesMap = new HashMap<>();

	public void updateStatus(final DeviceStatus status) {
		mStatusesMap.put(status.device.getAddress(), status);
	}

	public DeviceStatus addDevice(final BluetoothDevice device, final List<Integer> steps) {
		// An existing entry is kept and the steps argument is ignored, so a repeat call returns
		// the first object.
		if (!mStatusesMap.containsKey(device.getAddress())) {
			final DeviceStatus status = new DeviceStatus(steps);
			status.device = device;
			mStatusesMap.put(device.getAddress(), status);
		}
		return mStatusesMap.get(device.getAddress());
	}

	@Override
	public DeviceStatus getStatusForDevice(String deviceAddress) {
		return mStatusesMap.get(deviceAddress);
	}
}
