/*
 * Reads preferences from the device, uploads them to the MMS service and reports completion
 * status.
 */
package com.valrelio.sync.synchronize.steps;

import com.valrelio.sync.device.SgConnection;
import com.valrelio.sync.device.SgSyncCodes;
import com.valrelio.sync.device.exceptions.DeviceInteractionException;
import com.valrelio.sync.mms.MmsException;
import com.valrelio.sync.mms.MmsService;
import com.valrelio.sync.synchronize.StoppedSyncNotification;

public class PreferencesStep extends Step {

	@Override
	protected void execute() throws DeviceInteractionException, MmsException,
			StoppedSyncNotification {
		updateDeviceStatus(SgSyncCodes.SYNC_PREFERENCES);
		// This is a step error code, so a failed read or upload is reported and the step returns
		// false.
		setStepError(STORE_PREFERENCES);

		SgConnection connection = getSyncConfig().connection;
		String preferences = connection.readPreferences();		
		
		setStepError(UPLOAD_PREFERENCES);

		getSyncConfig().mmsService.uploadMobileData(MmsService.DATA_TAG_PREFERENCE,
				preferences);
		// The status call resets the error code to a non-step one, so a failure here aborts the
		// sync.
		updateDeviceStatus(SgSyncCodes.SYNC_PREFERENCES_COMPLETE);
	}
}
