package com.valrelio.sync.synchronize.steps;

import com.valrelio.sync.device.exceptions.DeviceInteractionException;
import com.valrelio.sync.mms.MmsException;
import com.valrelio.sync.synchronize.StoppedSyncNotification;

public class MembershipStep extends Step {

	@Override
	protected void execute() throws DeviceInteractionException, MmsException,
			StoppedSyncNotification {
		updateDeviceStatus(10051);
		String playDate;
		setError(22);
		playDate = getSyncConfig().getDeviceInfo().getFirstPlayDate();
		if (playDate == null){
			playDate = "";
		}
		byte[] membershipData = getSyncConfig().mmsService.getMembershipData(playDate);
		setError(9);
		getSyncConfig().connection.writeMembership(membershipData);
		
		getSyncConfig().connection.checkDeviceStatus();
	}
}
