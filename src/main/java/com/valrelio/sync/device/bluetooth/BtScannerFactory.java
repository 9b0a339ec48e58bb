/*
 * Obtains the platform Bluetooth adapter and, from it, builds classic scanners, reports how well
 * the device supports Bluetooth and BLE, and runs the enable-Bluetooth flow.
 * ensureBluetoothEnabled either answers at once through btCheckCompleted or starts a system
 * activity whose result comes back through mOnEnableListener. That listener matches the request
 * code and then reports through the same callback. setBtEnabledChecker has to be called first, or
 * the activity path throws.
 */
package com.valrelio.sync.device.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.valrelio.sync.device.scan.Scanner;
import com.valrelio.sync.device.scan.ScannerListener;

public class BtScannerFactory extends DeviceScannerAndConnectionFactory {
    private final BluetoothAdapter mBluetoothAdapter;
    public BluetoothAdapter getBluetoothAdapter() { return mBluetoothAdapter; }
    /**
     * Request code used for the enable activity unless setBluetoothEnableRequestCode replaces it.
     */
    private static final int DEFAULT_REQ_ENABLE_BLUETOOTH = 7354;

    public BtScannerFactory(final Context context) {
    	super(context);
        // Below API 18 the adapter comes from the static getter; from 18 on it comes from
        // BluetoothManager, and the adapter stays null when that service is missing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        } else {
            final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager != null) {
                mBluetoothAdapter = bluetoothManager.getAdapter();
            } else {
                // fallback
                mBluetoothAdapter = null;
            }
        }
    }

    private BtEnabledChecker mBtEnabledChecker;
    /**
     * Three outcomes: no adapter reports false, an enabled adapter reports true, and otherwise the
     * system enable dialog is started. In the last case nothing is reported until onResult runs.
     */
    public void ensureBluetoothEnabled() {
        // bluetooth enable procedure
        if (mBluetoothAdapter == null) {
            // cannot make sure; pretend it is disabled!
            btCheckCompleted(false);
            return;
        } else if (mBluetoothAdapter.isEnabled()) {
        	// done!
            btCheckCompleted(true);
            return;
        }
        if (mBtEnabledChecker == null) {
            throw new RuntimeException("Bluetooth is not available, cannot notify");
        }
        final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        mBtEnabledChecker.startActivityForResult(enableBtIntent, mRequestCodeBluetoothEnable);
        // this method returns w/o any result, the result arrives through the result listener
    }

    /**
     * Installs the enable listener on the checker, so a null argument throws here.
     */
    public void setBtEnabledChecker(final BtEnabledChecker btEnabledChecker) {
        mBtEnabledChecker = btEnabledChecker;
        mBtEnabledChecker.setResultListener(mOnEnableListener);
    }

    @Override
    public BluetoothDevice getDeviceFromAdapter(final String mac) {
        return mBluetoothAdapter.getRemoteDevice(mac);
    }

    /**
     * Does nothing when no checker is set, so early results are dropped rather than failing.
     */
    private void btCheckCompleted(final boolean isEnabled) {
        if (mBtEnabledChecker != null) {
            mBtEnabledChecker.completed(isEnabled);
        }
    }

    public interface BluetoothCompatibilityStatus {
        int OK = 0;
        int NO_BLE_ON_ANDROID_DEVICE = 1;
        int LOW_SDK_INT_OR_NO_BLE_ON_ANDROID_DEVICE = 2;
        int NO_BLUETOOTH_ON_ANDROID_DEVICE = 3;
    }

    /**
     * The order of the checks matters. A missing adapter wins over everything; the BLE feature
     * flag then gives OK; without BLE, API level below 18 gives
     * LOW_SDK_INT_OR_NO_BLE_ON_ANDROID_DEVICE and any higher level gives NO_BLE_ON_ANDROID_DEVICE.
     */
    @Override
    public int getAndroidCompatibilityStatus(final Context context) {
        if (getBluetoothAdapter() == null) {
            return BluetoothCompatibilityStatus.NO_BLUETOOTH_ON_ANDROID_DEVICE;
        } else if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return BluetoothCompatibilityStatus.OK;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return BluetoothCompatibilityStatus.LOW_SDK_INT_OR_NO_BLE_ON_ANDROID_DEVICE;
        } else {
            return BluetoothCompatibilityStatus.NO_BLE_ON_ANDROID_DEVICE;
        }
    }

    /**
     * Always returns a classic discovery scanner, whatever the compatibility status is.
     */
    @Override
    public Scanner createScanner(final ScannerListener listener) {
        return new ClassicBtScanner(getContext(), getBluetoothAdapter(), listener);
    }

    private int mRequestCodeBluetoothEnable = DEFAULT_REQ_ENABLE_BLUETOOTH;

    public void setBluetoothEnableRequestCode(final int requestCode) {
        mRequestCodeBluetoothEnable = requestCode;
    }


    /**
     * Returns true only for the enable request code, so a caller that shares one activity result
     * path can pass on other codes. RESULT_OK means enabled, and any other result code, such as a
     * cancel, counts as disabled.
     */
    private final RequestInterface.ResultListener mOnEnableListener = new RequestInterface.ResultListener() {
        @Override
        public boolean onResult(final int requestCode, final int resultCode, final Intent data) {
            final boolean handled;
            if (requestCode == mRequestCodeBluetoothEnable) {
                handled = true;
                btCheckCompleted(resultCode == Activity.RESULT_OK);
            } else {
                handled = false;
            }
            return handled;
        }
    };
}
