/*
 * Holds the sync state of one Bluetooth device, with one SyncStepStatus per step id, and
 * serializes it to JSON. SyncStatusesByDeviceImpl.addDevice creates it and sets device, which
 * toJson needs for the id and name.
 */
package com.valrelio.sync.service.status;

import android.bluetooth.BluetoothDevice;
import android.util.SparseArray;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceStatus {

	public BluetoothDevice device;
	/**
	 * SparseArray keeps keys sorted, so the JSON steps come out in ascending step id order.
	 */
	public SparseArray<SyncStepStatus> steps = new SparseArray<>();
	/**
	 * Epoch zero marks "not set"; toJson then writes 0.
	 */
	public Date startSync = new Date(0);
	public Date endSync = new Date(0);
	public int status = DeviceStatusEnum.WAIT;
	public String message = null;
	public float percent = 0f;
	public int messageCode = -1;


	/**
	 * A repeated step id replaces the earlier entry, so each id appears once.
	 */
	DeviceStatus(final List<Integer> stepIds) {
		for (Integer step : stepIds) {
			final SyncStepStatus stepStatus = new SyncStepStatus(step);
			steps.put(step, stepStatus);
		}
	}

	public JSONObject toJson() throws JSONException {
		final JSONObject device = new JSONObject()
			.put("id", this.device.getAddress())
			.put("name", this.device.getName())
		;

		final JSONArray jSteps = new JSONArray();
		for (int i = 0; i < steps.size(); i++) {
			final SyncStepStatus step = steps.valueAt(i);
			final JSONObject jStep = new JSONObject()
				.put("stepNumber", step.stepNumber)
				.put("stepStatus", step.mCode.getIntValue())
				.put("message", step.message)
			;
			jSteps.put(jStep);
		}
		return new JSONObject()
			.put("startSync", this.startSync.getTime())
			.put("endSync", this.endSync.getTime())
			.put("message", this.message)
			.put("status", this.status)
			.put("percent", this.percent)
			.put("device", device)
			.put("steps", jSteps)
		;
	}
}
