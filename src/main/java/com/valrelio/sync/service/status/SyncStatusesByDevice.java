/*
 * Lookup of a device's DeviceStatus by its Bluetooth address.
 */
package com.valrelio.sync.service.status;

public interface SyncStatusesByDevice {
	DeviceStatus getStatusForDevice(String deviceAddress);
}
