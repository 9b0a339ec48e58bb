package com.valrelio.sync.synchronize.steps;

import com.valrelio.sync.device.SgConnection;
import com.valrelio.sync.device.exceptions.DeviceInteractionException;
import com.valrelio.sync.mms.MmsException;
import com.valrelio.sync.synchronize.StoppedSyncNotification;

public class PreferencesStep extends Step {

	@Override
	protected void execute() throws DeviceInteractionException, MmsException,
			StoppedSyncNotification {
		updateDeviceStatus(10064);
		setStepError(18);

		SgConnection connection = getSyncConfig().connection;
		String preferences = connection.readPreferences();		
		
		setStepError(19);

		getSyncConfig().mmsService.uploadMobileData("preferencedata",
				preferences);
		updateDeviceStatus(10060);
	}
}
