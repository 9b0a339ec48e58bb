/*
 * Sends a course list to the MMS service for dynamic data, writes the returned bytes to the
 * device, then checks device status. In specific-courses mode the list comes from the configured
 * course set; otherwise it is read from the device.
 */
package com.valrelio.sync.synchronize.steps;

import com.valrelio.sync.device.SgConnection;
import com.valrelio.sync.device.SgSyncCodes;
import com.valrelio.sync.device.exceptions.DeviceInteractionException;
import com.valrelio.sync.mms.MmsException;
import com.valrelio.sync.service.DeviceSyncConfig;
import com.valrelio.sync.synchronize.StoppedSyncNotification;
import com.valrelio.sync.utils.CourseSet;

import timber.log.Timber;

public class DynamicDataStep extends Step {

	private static final String	TAG	=	"DynamicDataStep";
	
	@Override
	protected void execute() throws DeviceInteractionException,
			MmsException, StoppedSyncNotification {

		DeviceSyncConfig config = getSyncConfig();
		String courses;
		if(config.isSpecificCoursesUpdate()){
			updateDeviceStatus(SgSyncCodes.SYNC_SINGLE_COURSE_DYNAMICDATA);
			
			StringBuilder builder = new StringBuilder();
			CourseSet courseSet = config.getCourseSet();
			// Joins version ids with commas: ids 12 and 34 give "12,34", and an empty set gives an
			// empty string.
			for(int i = 0; i < courseSet.size(); i++){
				if(i>0){
					builder.append(",");
				}
				builder.append(courseSet.getCourseVerId(i));
			}
			
			courses = builder.toString();
		} else {
			updateDeviceStatus(SgSyncCodes.SYNC_DYNAMICDATA);
			setStepError(GET_USER_COURSES_LIST);
			SgConnection deviceConnection = config.connection;
			try {
				courses = deviceConnection.readCourses();
			} catch(Exception e){
				Timber.tag(TAG).w(e, "Request for courses list from device failed. Empty list will be used.");
				courses = "";
			}
		}
		setStepError(GET_DYNAMIC_DATA);
		byte[] coursesData = config.mmsService
				.getDynamicData(courses);
		setStepError(STORE_DYNAMIC_DATA);
		config.connection.writeDynamicData(coursesData);
		
		config.connection.checkDeviceStatus();
	}
}
