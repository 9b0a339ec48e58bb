/*
 * Integer codes for DeviceStatus.status, written unchanged into its JSON.
 */
package com.valrelio.sync.service.status;

public interface DeviceStatusEnum
{
	int WAIT = 1;
	int SYNC = 2;
	int SUCCESS = 3;
	int ERROR = 4;
}
