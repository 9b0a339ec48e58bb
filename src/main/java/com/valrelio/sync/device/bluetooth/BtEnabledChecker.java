/*
 * Receives the result of a Bluetooth enable check.
 */
package com.valrelio.sync.device.bluetooth;

public interface BtEnabledChecker extends RequestInterface {
    void completed(boolean isBtEnabled);
}
