/*
 * Contract for asking the user whether a firmware update should proceed.
 */
package com.valrelio.sync.service.prompt;

import com.valrelio.sync.mms.parsing.UpdateDeviceInfo;

public interface IUserInteraction {
	public boolean showFirmwareDialog(final UpdateDeviceInfo update);
}
