/*
 * Asks the user, through blocking SyncPrompt dialogs, whether to install a firmware update, with
 * configurable button texts and an optional battery reminder. showFirmwareDialog first runs the
 * update prompt. Only when that prompt is accepted and the battery option is on does it run a
 * second prompt, whose result becomes the overall answer. Button resource ids default to -1, which
 * SyncPrompt treats as no button.
 */
package com.valrelio.sync.service.prompt;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.valrelio.sync.R;
import com.valrelio.sync.mms.parsing.UpdateDeviceInfo;

public class UserInteraction implements IUserInteraction {

	private static final String TAG = "UserInteraction";
	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * -1 means the button is left out of the dialog.
	 */
	private int mUpdatePositiveTextResId = -1;
	private int mUpdateNegativeRequiredTextResId = -1;
	private int mUpdateNegativeOptionalTextResId = -1;
	private boolean mShowBatteryDialog = false;

	public UserInteraction(final Context context) {
		this.mContext = context;
	}

	public UserInteraction updatePositiveButton(final int textResId) {
		mUpdatePositiveTextResId = textResId;
		return this;
	}

	/**
	 * Sets the same text for both required and optional updates; the two setters below override
	 * one case each.
	 */
	public UserInteraction updateNegativeButton(final int textResId) {
		mUpdateNegativeRequiredTextResId = textResId;
		mUpdateNegativeOptionalTextResId = textResId;
		return this;
	}

	public UserInteraction updateNegativeRequiredButton(final int textResId) {
		mUpdateNegativeRequiredTextResId = textResId;
		return this;
	}

	public UserInteraction updateNegativeOptionalButton(final int textResId) {
		mUpdateNegativeOptionalTextResId = textResId;
		return this;
	}

	public UserInteraction showBatteryDialog(final boolean show) {
		mShowBatteryDialog = show;
		return this;
	}

	@Override
	public boolean showFirmwareDialog(final UpdateDeviceInfo update) {
		// Battery dialog is shown only after the update was accepted and if enabled
		return promptForUpdate(update) && (!mShowBatteryDialog || promptBattery());
	}

	/**
	 * Maps the two known type strings, compared case-insensitively, to "OS" or "App"; any other
	 * value, or null, gives "".
	 */
	public static String convertUpdateType(final String updateType) {
		String readableName = "";

		if ("SkyCaddieBootCode".equalsIgnoreCase(updateType)) {
			readableName = "OS";
		} else if ("SkyCaddieApplication".equalsIgnoreCase(updateType)) {
			readableName = "App";
		} else {
			readableName = "";
		}

		return readableName;
	}

	public boolean promptForUpdate(final UpdateDeviceInfo update) {
		// Example: an empty description, an unknown type and version "2.1" give "\n\n 2.1".
		String message =
			(TextUtils.isEmpty(update.shortDescription) ? "" : update.shortDescription) + "\n\n"
					+ UserInteraction.convertUpdateType(update.type) + " "
					+ update.version;

		final SyncPrompt prompt = new SyncPrompt(mContext);
		// The required flag picks both the title and which negative text is used.
		prompt.title(update.required
				? R.string.required_firmware_update
				: R.string.optional_firmware_update);
		// If no positive id was set, the dialog has no positive button, stays cancelable, and can
		// only answer false.
		prompt.positiveButton(mUpdatePositiveTextResId);
		prompt.negativeButton(update.required
				? mUpdateNegativeRequiredTextResId
				: mUpdateNegativeOptionalTextResId);
		prompt.message(message);
		return prompt.prompt();
	}

	private boolean promptBattery() {
		final SyncPrompt prompt = new SyncPrompt(mContext);
		prompt.title(R.string.low_battery_title);
		prompt.negativeButton(R.string.ok);
		prompt.message(R.string.charge_battery);
		return prompt.prompt();
	}
}
