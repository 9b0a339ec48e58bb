/*
 * Carries a numeric device return code in the public code field next to the message, so a caller
 * catching DeviceInteractionException can check this subtype and read the code.
 */
package com.valrelio.sync.device.exceptions;

/**
 * Exception holding a return code from the device
 */
public class DeviceInteractionCodeException extends DeviceInteractionException {

    public final int code;

    public DeviceInteractionCodeException(int code, String message, Throwable throwable) {
        super(message, throwable);
        this.code = code;
    }

    public DeviceInteractionCodeException(int code, String message) {
        super(message);
        this.code = code;
    }
}
