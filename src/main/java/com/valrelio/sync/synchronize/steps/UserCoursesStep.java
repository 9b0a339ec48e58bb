/*
 * Reads the user's courses from the device, uploads them to the MMS service and reports completion
 * status. Read and upload failures use step codes, so they are reported and the step returns
 * false, while a failure of the final status update aborts the sync.
 */
package com.valrelio.sync.synchronize.steps;

import com.valrelio.sync.device.SgConnection;
import com.valrelio.sync.device.SgSyncCodes;
import com.valrelio.sync.device.exceptions.DeviceInteractionException;
import com.valrelio.sync.mms.MmsException;
import com.valrelio.sync.mms.MmsService;
import com.valrelio.sync.synchronize.StoppedSyncNotification;

public class UserCoursesStep extends Step {

	@Override
	protected void execute() throws DeviceInteractionException, MmsException,
			StoppedSyncNotification {
		updateDeviceStatus(SgSyncCodes.SYNC_USER_COURSES);
		setStepError(GET_USER_COURSES);
		SgConnection deviceConnection = getSyncConfig().connection;
		String userCourses = deviceConnection.readUserCourses();
		
		setStepError(UPLOAD_USER_COURSES);
		getSyncConfig().mmsService.uploadMobileData(MmsService.DATA_TAG_USER_COURSE,
				userCourses);
		updateDeviceStatus(SgSyncCodes.SYNC_USERCOURSES_COMPLETE);
	}
}
