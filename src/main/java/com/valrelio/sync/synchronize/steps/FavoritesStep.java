/*
 * Asks the MMS service how favorites should be refreshed for the course list and the device's map
 * pack version. On a full download it fetches the pack, writes it to the device and confirms it to
 * the server. The device info comes from the config, which BeginStep fills in.
 */
package com.valrelio.sync.synchronize.steps;

import android.text.TextUtils;
import android.util.Log;

import com.valrelio.sync.device.SgSyncCodes;
import com.valrelio.sync.device.exceptions.DeviceInteractionException;
import com.valrelio.sync.mms.MmsException;
import com.valrelio.sync.mms.parsing.FavoritesDownloadInfo;
import com.valrelio.sync.synchronize.StoppedSyncNotification;
import com.valrelio.sync.utils.diagnostics.FileSaver;

public class FavoritesStep extends Step {

	private static final String LOG_TAG = FavoritesStep.class.getSimpleName();

	/**
	 * Shared by execute and doFullUpdate, so both server requests send the same course list.
	 */
	private String mCourses;

	@Override
	protected void execute() throws DeviceInteractionException, MmsException,
			StoppedSyncNotification {

		updateDeviceStatus(SgSyncCodes.SYNC_FAVORITES);
        mCourses = "";
		if (TextUtils.isEmpty(mCourses)) {
			Log.d(LOG_TAG, "No courses on the device found");
		} else {
			Log.d(LOG_TAG, "Favorite list from device: " + mCourses);
		}

		setStepError(GET_FAVORITES);
		FavoritesDownloadInfo downloadInfo = getSyncConfig().mmsService
				.getFavoritesDownloadInfo(mCourses,
						getSyncConfig().getDeviceInfo().getMapPackVersion());
		// Checked as two separate ifs; a type that is neither full nor partial leaves the device
		// unchanged.
		if (downloadInfo.DownloadType == FavoritesDownloadInfo.TYPE_FULL) {
			doFullUpdate();
		}
		if (downloadInfo.DownloadType == FavoritesDownloadInfo.TYPE_PARTIAL) {
			doPartialUpdate();
		}
	}

	private void doFullUpdate() throws StoppedSyncNotification,
			DeviceInteractionException, MmsException {
		byte[] favoritesData = getSyncConfig().mmsService
				.getFavoritesPack(mCourses,
						getSyncConfig().getDeviceInfo().getMapPackVersion());
		// The pack is saved to a file through FileSaver before its size is checked, so even an
		// empty pack is saved.
		FileSaver.saveBinary(favoritesData, "FavoritePack.bin");
		if (favoritesData.length > 0) {
			setStepError(STORE_FAVORITES);
			getSyncConfig().connection.writeCourseFavorites(favoritesData);
			
			getSyncConfig().connection.checkDeviceStatus();
		}

		// Confirmation is sent even when the pack was empty and nothing was written to the device.
		setStepError(CONFIRM_FAVORITE_PACK);
		getSyncConfig().mmsService.confirmFavoritesPack();
	}

	private void doPartialUpdate() {
		Log.w(LOG_TAG,
				"Partial update of favorites was requested but it is not implemented");
	}
}
