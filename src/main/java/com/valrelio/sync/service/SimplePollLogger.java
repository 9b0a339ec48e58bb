/*
 * Provides no-op hooks for each step of the poller: scanning, filtering, online and offline
 * results, registration, sync demands, sync starts and errors. Poller uses an instance directly
 * when no progress listener is set. Otherwise it subclasses this class anonymously and overrides
 * every hook to forward formatted messages to the listener.
 */
package com.valrelio.sync.service;

import android.bluetooth.BluetoothDevice;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public class SimplePollLogger {

    public void bondedClassicAndScannedLeDevices(Set<BluetoothDevice> devices) {

    }

    public void registeredToCustomerAmongOnlineDevices(List<BluetoothDevice> devices) {

    }

    public void filteredValreLioDevices(Set<BluetoothDevice> valreLioDevices) {

    }

    public void checkingWeb(Collection<BluetoothDevice> devices, int customerId) {

    }

    public void deviceSyncCheckDevice(BluetoothDevice device) {

    }

    public void isOnline(BluetoothDevice device, String deviceESN) {

    }

    public void isDeviceInfoSyncDemand(BluetoothDevice device, boolean isSyncDemand) {

    }

    /**
     * Poller can call and override the protected hooks because it sits in the same package.
     */
    protected void isServerSyncDemand(BluetoothDevice device, boolean isSyncDemand) {

    }

    protected void logError(BluetoothDevice device, Exception e) {

    }

    protected void isOffline(BluetoothDevice device) {

    }

    protected void notRegisteredToCustomer(BluetoothDevice device) {

    }

    protected void goingToStartSync(BluetoothDevice device) {

    }

    protected void notInSyncMode(BluetoothDevice device) {

    }
}
