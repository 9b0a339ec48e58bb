/*
 * Contract for a synchronization service: stopping it, reading per-device status and state
 * listeners, setting the customer id, making sure polling runs, and attaching or removing a
 * polling progress publisher.
 */
package com.valrelio.sync.service;

import com.valrelio.sync.service.status.DeviceStatus;
import com.valrelio.sync.service.status.SyncStateListenersGroup;
import com.valrelio.sync.service.status.SyncStatusesByDevice;

public interface SyncInterface {

	public static final String MMS_URI_EXTRA = "mms_uri_extra";
	void stop();

	DeviceStatus getDeviceStatus();

	SyncStatusesByDevice getStatusesByDevice();
	SyncStateListenersGroup getSyncStateListenersGroup();

    void setCustomerId(int customerId);

    boolean ensurePollingRunning();

    void setPollingProgressPublisher(PollingProgressListener listener);

    void removePollingProgressPublisher();

}
