/*
 * Reads the log text from the device and uploads it to the MMS service under the logs data tag and
 * a device tag. Both operations use step error codes, so apart from an MMS connect error a failure
 * is reported and the step returns false instead of aborting the sync.
 */
package com.valrelio.sync.synchronize.steps;

import com.valrelio.sync.device.SgConnection;
import com.valrelio.sync.device.SgSyncCodes;
import com.valrelio.sync.device.exceptions.DeviceInteractionException;
import com.valrelio.sync.mms.MmsException;
import com.valrelio.sync.mms.MmsService;
import com.valrelio.sync.synchronize.StoppedSyncNotification;

public class LogsStep extends Step {

	@Override
	protected void execute() throws DeviceInteractionException, MmsException,
			StoppedSyncNotification {
		updateDeviceStatus(SgSyncCodes.SYNC_LOGS);
		setStepError(STORE_LOGS);
		SgConnection connection = getSyncConfig().connection;		
		String logs = connection.readLogs();
		setStepError(UPLOAD_LOGS);
		getSyncConfig().mmsService.uploadMobileData(MmsService.DATA_TAG_LOGS, logs, MmsService.DEVICE_TAG_SX500);
	}
}
