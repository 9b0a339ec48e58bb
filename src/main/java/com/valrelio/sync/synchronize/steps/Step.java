/*
 * Base for sync steps: the public execute runs a subclass's execute, turns a device or MMS
 * exception into a SyncException, and may pause afterwards. Subclasses call setError or
 * setStepError before each operation. Whichever was called last decides the outcome of a failure:
 * it is either thrown and aborts the sync, or published as a step error so that execute returns
 * false. updateDeviceStatus itself sets a non-step code, so a step error code must be set after
 * it.
 */
package com.valrelio.sync.synchronize.steps;

import android.util.Log;

import com.valrelio.sync.device.exceptions.DeviceInteractionException;
import com.valrelio.sync.device.touch2.SyncStatusListener;
import com.valrelio.sync.mms.MmsException;
import com.valrelio.sync.service.DeviceSyncConfig;
import com.valrelio.sync.synchronize.Errors;
import com.valrelio.sync.synchronize.StoppedSyncNotification;
import com.valrelio.sync.synchronize.SyncException;
import com.valrelio.sync.synchronize.SynchronizationExecutor;

public abstract class Step implements Errors {

	private static final String LOG_TAG = Step.class.getSimpleName();

	private final static long DELAY_AFTER_STEP = 5000;

	/**
	 * NOT_SET until the first setError or setStepError; until then the fallback code for the
	 * exception type is used.
	 */
	private int mCurrentOperationErrorCode = NOT_SET;
	private boolean mIsStepError = false;
	protected SynchronizationExecutor mSynchronizationExecutor;
	protected SyncStatusListener syncStatusListener;
	
	public boolean execute(SynchronizationExecutor syncExecutor)
			throws SyncException, StoppedSyncNotification {
		mSynchronizationExecutor = syncExecutor;
		boolean success;
		try {
			execute();
			success = true;
		} catch (DeviceInteractionException e) {
			handleException(FAILED_DEVICE, e);
			success = false;
		} catch (MmsException e) {
			handleException(FAILED_MMS, e);
			success = false;
		}
		// Reached after success or a handled step error; a thrown SyncException or
		// StoppedSyncNotification skips the pause.
		if (getSyncConfig().isNeedDelayForSteps()) {
			if (needDelayAfterStep()) {
				Log.d(LOG_TAG, "Delay after step: " + DELAY_AFTER_STEP
						+ " ms");
				try {
					Thread.sleep(DELAY_AFTER_STEP);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		return success;
	}

	protected abstract void execute() throws DeviceInteractionException,
			MmsException, StoppedSyncNotification;

	/**
	 * Subclasses may override this to skip the pause; by default every step pauses when the config
	 * asks for it.
	 */
	protected boolean needDelayAfterStep() {
		return true;
	}

	protected DeviceSyncConfig getSyncConfig() {
		return mSynchronizationExecutor.getDeviceSyncConfig();
	}

	protected void setError(int errorCode) {
		mIsStepError = false;
		mCurrentOperationErrorCode = errorCode;
	}

	protected void setStepError(int errorCode) {
		mIsStepError = true;
		mCurrentOperationErrorCode = errorCode;
	}

	protected void updateDeviceStatus(int statusCode)
			throws DeviceInteractionException, StoppedSyncNotification {
		setError(UPDATE_STATUS);
		getSyncConfig().connection.updateStatus(statusCode);
	}

	private void handleException(int errorCode, Exception e)
			throws SyncException, StoppedSyncNotification {
		Log.e(LOG_TAG, "Synchronization error for step " + getClass()
				.getSimpleName(), e);
        // A connect failure from the MMS service is forced to the non-step CONNECT_ERROR, so it
        // aborts the sync even during a step-error operation.
        if (e instanceof MmsException && ((MmsException)e).code == CONNECT_ERROR) {
            setError(CONNECT_ERROR);
        }
		// For example, a failure after setStepError(GET_ROUNDS) yields code GET_ROUNDS, while one
		// before any code is set yields FAILED_DEVICE or FAILED_MMS.
		SyncException syncEx = new SyncException(
				(mCurrentOperationErrorCode != NOT_SET) ? mCurrentOperationErrorCode
						: errorCode, e);
		if (mIsStepError) {
			try {
				handleStepException(syncEx);
			} catch (DeviceInteractionException e1) {
				// If the device cannot be told about the step error, the step error becomes fatal
				// under DEVICE_STATUS_STEP_FAILED.
				throw new SyncException(DEVICE_STATUS_STEP_FAILED, e1);
			}
		} else {
			throw syncEx;
		}
	}

	private void handleStepException(SyncException ex)
			throws DeviceInteractionException {
		mSynchronizationExecutor.publishStepError(ex);
		getSyncConfig().connection.sendStepError(ex.messageCode);
	}
	
	public void setStatusListener(SyncStatusListener syncStatusListener){
		this.syncStatusListener = syncStatusListener;
	}
}
