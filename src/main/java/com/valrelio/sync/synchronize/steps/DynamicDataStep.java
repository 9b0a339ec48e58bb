package com.valrelio.sync.synchronize.steps;

import com.valrelio.sync.device.SgConnection;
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
			updateDeviceStatus(10112);
			
			StringBuilder builder = new StringBuilder();
			CourseSet courseSet = config.getCourseSet();
			for(int i = 0; i < courseSet.size(); i++){
				if(i>0){
					builder.append(",");
				}
				builder.append(courseSet.getCourseVerId(i));
			}
			
			courses = builder.toString();
		} else {
			updateDeviceStatus(10054);
			setStepError(12);
			SgConnection deviceConnection = config.connection;
			try {
				courses = deviceConnection.readCourses();
			} catch(Exception e){
				Timber.tag(TAG).w(e, "Request for courses list from device failed. Empty list will be used.");
				courses = "";
			}
		}
		setStepError(23);
		byte[] coursesData = config.mmsService
				.getDynamicData(courses);
		setStepError(24);
		config.connection.writeDynamicData(coursesData);
		
		config.connection.checkDeviceStatus();
	}
}
