/*
 * Fetches course data from the MMS service for each entry of the configured course set and writes
 * it to the device with its definition and version ids. Device status is checked once, after the
 * loop.
 */
package com.valrelio.sync.synchronize.steps;

import com.valrelio.sync.device.SgSyncCodes;
import com.valrelio.sync.device.exceptions.DeviceInteractionException;
import com.valrelio.sync.mms.MmsException;
import com.valrelio.sync.service.DeviceSyncConfig;
import com.valrelio.sync.synchronize.StoppedSyncNotification;
import com.valrelio.sync.utils.CourseSet;

import timber.log.Timber;

public class SingleCourseStep extends Step {

	private static final String	TAG	=	"SingleCourseStep";
	
	@Override
	protected void execute() throws DeviceInteractionException, MmsException, StoppedSyncNotification {
		updateDeviceStatus(SgSyncCodes.SYNC_SINGLE_COURSE);
		DeviceSyncConfig config = getSyncConfig();
		CourseSet courseSet = config.getCourseSet();
		int count = courseSet.size();
		Timber.tag(TAG).i("Updating %d courses", count);
		for (int i = 0; i < count; i++) {
			int courseDefId = courseSet.getCourseDefId(i);
			int courseVerId = courseSet.getCourseVerId(i);
			Timber.tag(TAG).i("Updating %d-th course def %d", i+1, courseDefId);
			// Reset on every pass so a failure carries the code of the operation on the current
			// course; a failure ends the loop and skips the remaining courses.
			setStepError(COURSE_UPDATE);
			byte[] singleCourseData = config.mmsService
					.getCourseData(String.valueOf(courseDefId));
			setStepError(COURSE_PARSING);
			config.connection.writeSingleCourse(courseDefId, courseVerId, singleCourseData);
		}

		// Runs even for an empty set, when nothing was written.
		config.connection.checkDeviceStatus();
	}
}
