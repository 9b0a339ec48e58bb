/*
 * Reads round data from the device, saves a copy to a file, uploads it to the MMS service and then
 * clears the rounds on the device. It pauses 2 s before reading and 4 s before clearing.
 */
package com.valrelio.sync.synchronize.steps;

import com.valrelio.sync.device.SgConnection;
import com.valrelio.sync.device.SgSyncCodes;
import com.valrelio.sync.device.exceptions.DeviceInteractionException;
import com.valrelio.sync.mms.MmsException;
import com.valrelio.sync.mms.MmsService;
import com.valrelio.sync.synchronize.StoppedSyncNotification;
import com.valrelio.sync.utils.diagnostics.FileSaver;

public class RoundsStep extends Step {

	@Override
	protected void execute() throws DeviceInteractionException, MmsException,
			StoppedSyncNotification {
        updateDeviceStatus(SgSyncCodes.SYNC_ROUNDS);
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
		setStepError(GET_ROUNDS);
		SgConnection deviceConnection = getSyncConfig().connection;
		String roundsData = deviceConnection.readRounds();
		FileSaver.saveBinary(roundsData.getBytes(), "Rounds.bin");
		
		setStepError(UPLOAD_ROUNDS);
		getSyncConfig().mmsService.uploadMobileData(MmsService.DATA_TAG_ROUND, roundsData);
        try {
            Thread.sleep(4000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Runs only after the upload returns, so rounds that failed to upload remain on the
        // device.
        deviceConnection.resetRounds();
	}
}
