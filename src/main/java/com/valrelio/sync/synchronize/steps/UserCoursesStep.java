package com.valrelio.sync.synchronize.steps;

import com.valrelio.sync.device.SgConnection;
import com.valrelio.sync.device.exceptions.DeviceInteractionException;
import com.valrelio.sync.mms.MmsException;
import com.valrelio.sync.synchronize.StoppedSyncNotification;

public class UserCoursesStep extends Step {

	@Override
	protected void execute() throws DeviceInteractionException, MmsException,
			StoppedSyncNotification {
		updateDeviceStatus(10065);
		setStepError(20);
		SgConnection deviceConnection = getSyncConfig().connection;
		String userCourses = deviceConnection.readUserCourses();
		
		setStepError(21);
		getSyncConfig().mmsService.uploadMobileData("usercoursedata",
				userCourses);
		updateDeviceStatus(10061);
	}
}
