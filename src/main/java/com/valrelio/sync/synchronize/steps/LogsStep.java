package com.valrelio.sync.synchronize.steps;

import com.valrelio.sync.device.SgConnection;
import com.valrelio.sync.device.exceptions.DeviceInteractionException;
import com.valrelio.sync.mms.MmsException;
import com.valrelio.sync.synchronize.StoppedSyncNotification;

public class LogsStep extends Step {

	@Override
	protected void execute() throws DeviceInteractionException, MmsException,
			StoppedSyncNotification {
		updateDeviceStatus(10067);
		setStepError(16);
		SgConnection connection = getSyncConfig().connection;		
		String logs = connection.readLogs();
		setStepError(17);
		getSyncConfig().mmsService.uploadMobileData("logdata", logs, "SX500");
	}
}
