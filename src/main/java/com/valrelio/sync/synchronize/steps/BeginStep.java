/*
 * Opens a sync session: reports a starting status, reads and stores the device info, rejects a
 * device that is not ready for sync or has an empty ESN, and starts the MMS transaction. In normal
 * mode it then asks the server for updates and offers each one through the user-interaction
 * prompt, downloading and writing an accepted one to the device. Every failure code here is set
 * with setError, so through Step's handling any failure aborts the sync rather than being reported
 * as a step error.
 */
package com.valrelio.sync.synchronize.steps;

import android.text.TextUtils;

import com.valrelio.sync.device.SgConnection;
import com.valrelio.sync.device.SgSyncCodes;
import com.valrelio.sync.device.exceptions.DeviceInteractionCodeException;
import com.valrelio.sync.device.exceptions.DeviceInteractionException;
import com.valrelio.sync.device.parsing.DeviceInfo;
import com.valrelio.sync.mms.MmsException;
import com.valrelio.sync.mms.parsing.UpdateDeviceInfo;
import com.valrelio.sync.service.prompt.IUserInteraction;
import com.valrelio.sync.synchronize.StoppedSyncNotification;
import com.valrelio.sync.utils.Culture;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;

import timber.log.Timber;

/**
 * Link device, check version 
 *
 */
public class BeginStep extends Step {

	private final static String	LOG_TAG	=	"BeginStep";

	@Override
	protected void execute() throws DeviceInteractionException, MmsException, StoppedSyncNotification {

		if(getSyncConfig().isSpecificCoursesUpdate()){
			updateDeviceStatus(SgSyncCodes.SYNC_START);
		} else {
			updateDeviceStatus(SgSyncCodes.SYNC_CHECKING_UPDATES);
		}
		SgConnection deviceConnection = getSyncConfig().connection;
		// read information about device and synchronization mode
		setError(READ_DEVICE_INFO);

		DeviceInfo deviceInfo = deviceConnection.readDeviceInfo();
		// Stored in the config so later steps can read it, for example the first play date and the
		// map pack version.
		getSyncConfig().setDeviceInfo(deviceInfo);
		// test is normal synchronization mode
		if(!deviceConnection.isReadyForSync(deviceInfo))
		{
			String msg = "Incorrect device mode";
			setError(SgSyncCodes.SYNC_WRONG_MODE);
			// SYNC_WRONG_MODE was just made the current code, so the resulting SyncException
			// carries it instead of the generic device failure code.
			throw new DeviceInteractionCodeException(SgSyncCodes.SYNC_WRONG_MODE, msg);
		}

		// first step for mobile synchronization
		setError(ESN_NOT_VALID);
		String esn = deviceInfo.getEsn();
		String deviceVersion = deviceInfo.getAppVersion();
		// Checked before the transaction is opened; the throw is reported under the ESN_NOT_VALID
		// code set above.
		if (TextUtils.isEmpty(esn)) {
			throw new DeviceInteractionException("Invalid esn");
		}
		int deviceCountry = Culture.getCultureCode();
		setError(CANNOT_START_MMS_TRANSACTION);
		getSyncConfig().mmsService.startMobileTransaction(esn, deviceVersion, "Sync", deviceCountry, deviceConnection.getDeviceTag());
		
		// if we have one course device update mode we shall not check version and do another steps.
		if(getSyncConfig().isSpecificCoursesUpdate()){
			return ;
		}
		
		List<UpdateDeviceInfo> updates = getSyncConfig().mmsService.updateDeviceInfo(esn,
				deviceInfo.getFormattedString(), Culture.getCultureCode());
		// update status
		notifyStepDone();

		for (UpdateDeviceInfo update : updates) {
			Timber.tag(LOG_TAG).i("Processing update: %s", update);
			IUserInteraction userInteraction = getSyncConfig().userInteraction;
			// Without a prompt no update can be accepted, so the step ends here and also skips the
			// final SYNC_START status.
			if (userInteraction == null) {
				return;
			}
			boolean isUpdate = userInteraction.showFirmwareDialog(update);
			if (!isUpdate) {
				// A declined required update aborts only when the connection does not allow
				// syncing; otherwise it is skipped like an optional one.
				if(update.required && !deviceConnection.allowSync()){
					String msg = "User cancelled required update";
					setError(SgSyncCodes.SYNC_UPDATE_CANCELED);
					throw new DeviceInteractionCodeException(SgSyncCodes.SYNC_UPDATE_CANCELED, msg);
				}
				continue;
			}

			updateDeviceStatus(SgSyncCodes.SYNC_GETTING_UPDATE);
			setError(TRANSFER_FILE_FAIL);
			String downloadUrl = update.downloadURL;
			Timber.tag(LOG_TAG).d("Downloading update from  %s", downloadUrl);
			InputStream updateStream = getSyncConfig().mmsService
					.downloadBigFile(downloadUrl);
			getSyncConfig().connection.writeUpdate(updateStream);
			
			// update status
			notifyStepDone();

			updateDeviceStatus(SgSyncCodes.SYNC_STARTING_UPDATE);

			setError(APP_OS_UPDATE_FAIL);
			getSyncConfig().connection.update(new ByteArrayInputStream(new byte[0]));
			// Reached after every accepted update, so accepting one always ends the step with
			// APP_OS_UPDATE_FAIL and no later entry in the list is offered.
			throw new DeviceInteractionCodeException(APP_OS_UPDATE_FAIL,
					"Can't start updating");
		}

		updateDeviceStatus(SgSyncCodes.SYNC_START);
		
	}
	
	/**
	 * Reports SYNC_STEPDONE to the listener set through setStatusListener, and does nothing when
	 * none is set.
	 */
	private void notifyStepDone(){
		if(syncStatusListener == null){
			return;
		}
		syncStatusListener.onStatusChanged(SgSyncCodes.SYNC_STEPDONE);
	}
}
