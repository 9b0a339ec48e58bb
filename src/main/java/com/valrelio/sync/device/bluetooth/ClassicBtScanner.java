/*
 * Runs continuous classic Bluetooth discovery and passes each found device, with its name and
 * signal strength, to the Scanner base class. start registers for ACTION_FOUND and
 * ACTION_DISCOVERY_FINISHED before starting discovery. When discovery finishes, the receiver
 * starts it again, so scanning goes on until stop unregisters the receiver and cancels discovery.
 * start and stop are synchronized on the scanner.
 */
package com.valrelio.sync.device.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.valrelio.sync.device.scan.DeviceRecognizer;
import com.valrelio.sync.device.scan.Scanner;
import com.valrelio.sync.device.scan.ScannerListener;
import com.valrelio.sync.utils.SimpleBroadcastReceiver;

public class ClassicBtScanner extends Scanner {
	private static final String LOG_CAT = ClassicBtScanner.class.getSimpleName();
	private class DeviceSearchBroadcastReceiver extends SimpleBroadcastReceiver {
		public DeviceSearchBroadcastReceiver(Context context) {
			super(context, new String[]{BluetoothDevice.ACTION_FOUND, BluetoothAdapter.ACTION_DISCOVERY_FINISHED});
		}

		/**
		 * A broadcast with no action is ignored.
		 */
		@Override
		protected void onReceive(Intent intent) {
			if (intent.getAction() == null) {
				return;
			}
			if (intent.getAction().equals(BluetoothDevice.ACTION_FOUND)) {
				final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				Log.v(LOG_CAT, "Found device " + device.getAddress() + ", name: " + device.getName());
				// RSSI comes as a short extra and falls back to 0 when it is absent.
				final int rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, (short) 0);
				publishDevice(device, device.getName(), rssi);
			} else if (intent.getAction().equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
				// Restarting here is what keeps discovery running past one inquiry cycle.
				Log.v(LOG_CAT, "restart");
				mBluetoothAdapter.startDiscovery();
			}
		}
	}

	/**
	 * Accepts a device when DeviceRecognizer parses its name into a type that reports isSyncable.
	 */
	@Override
	protected boolean isValreLioDevice(String name) {
		// Recognition is by name only, through DeviceRecognizer.
		return DeviceRecognizer.parse(name).type.isSyncable();
	}


	private final BluetoothAdapter mBluetoothAdapter;

	private final DeviceSearchBroadcastReceiver mDeviceSearchBroadcastReceiver;

	public ClassicBtScanner(final Context context, final BluetoothAdapter bluetoothAdapter , final ScannerListener listener) {
		super(listener);
		mBluetoothAdapter = bluetoothAdapter;
		mDeviceSearchBroadcastReceiver = new DeviceSearchBroadcastReceiver(context);
	}

	/**
	 * The receiver is registered before discovery starts, so early ACTION_FOUND broadcasts are
	 * still caught.
	 */
	@Override
	synchronized public void start() {
		Log.v(LOG_CAT, "start scan");
		mDeviceSearchBroadcastReceiver.register();
		mBluetoothAdapter.startDiscovery();
	}

    @Override
    synchronized public void stop() {
    	Log.v(LOG_CAT, "stop scan");
        mDeviceSearchBroadcastReceiver.unregister();
        mBluetoothAdapter.cancelDiscovery();
    }
}
