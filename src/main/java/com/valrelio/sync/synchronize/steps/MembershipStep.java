/*
 * Sends the device's first play date to the MMS service, writes the returned membership data to
 * the device and checks device status. Its codes are set with setError, so any failure aborts the
 * sync.
 */
package com.valrelio.sync.synchronize.steps;

import com.valrelio.sync.device.SgSyncCodes;
import com.valrelio.sync.device.exceptions.DeviceInteractionException;
import com.valrelio.sync.mms.MmsException;
import com.valrelio.sync.synchronize.StoppedSyncNotification;

public class MembershipStep extends Step {

	@Override
	protected void execute() throws DeviceInteractionException, MmsException,
			StoppedSyncNotification {
		updateDeviceStatus(SgSyncCodes.SYNC_MEMBERSHIP);
		String playDate;
		setError(GET_MEMBERSHIP);
		playDate = getSyncConfig().getDeviceInfo().getFirstPlayDate();
		// A missing date is sent as an empty string.
		if (playDate == null){
			playDate = "";
		}
		byte[] membershipData = getSyncConfig().mmsService.getMembershipData(playDate);
		setError(STORE_MEMBERSHIP);
		getSyncConfig().connection.writeMembership(membershipData);
		
		getSyncConfig().connection.checkDeviceStatus();
	}
}
