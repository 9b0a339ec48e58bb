package com.valrelio.sync.service.status;

/**
 * Per-step state inside DeviceStatus; each step starts as NOT_STARTED with messageCode -1.
 */
public class SyncStepStatus {
	public int stepNumber;
	public Code mCode;
	public String message;
	public int messageCode;

	SyncStepStatus(final int stepId) {
		stepNumber = stepId;
		mCode = Code.NOT_STARTED;
		messageCode = -1;
	}

	public enum Code {
		/**
		 * getIntValue gives the number written to JSON as stepStatus, from 0 for NOT_STARTED to 4
		 * for FAILED.
		 */
		NOT_STARTED(0),
		IN_PROGRESS(1), SKIPPED(2), SUCCEEDED(3), FAILED(4);

		private final int mCode;

		Code(final int code) {
			mCode = code;
		}

		public int getIntValue() {
			return mCode;
		}
	}
}
