/*
 * Unchecked exception for a device that is unsupported or cannot be reached; its four constructors
 * mirror the standard RuntimeException forms with message and cause.
 */
package com.valrelio.sync.device.bluetooth;

public class UnsupportedOrOfflineDeviceException extends RuntimeException {
    public UnsupportedOrOfflineDeviceException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public UnsupportedOrOfflineDeviceException(Throwable throwable) {
        super(throwable);
    }

    public UnsupportedOrOfflineDeviceException() {
        super();
    }

    public UnsupportedOrOfflineDeviceException(String detailMessage) {
        super(detailMessage);
    }
}
