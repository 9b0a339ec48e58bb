package com.valrelio.sync.device.exceptions;

/**
 * Exception thrown while interaction with the communication interface.
 * Support for use-case specific derived classes;
 * <pre>{@code
 * c = new Connection(...);
 * try {
 *   c.doSomething();
 * }
 * catch (DeviceInteractionException sie) {
 *   if (sie instanceof MySpecificProblemException)
 *     handle that problem
 *   else
 *     sie.retrow()
 * }
 * }</pre>
 */
public class DeviceInteractionException extends Exception {

    /**
     * Constructor
     * @param reason Human readable message of the reason for the failure.
     */
    public DeviceInteractionException(String reason) {
        // This is a checked exception, so every device call must declare or handle it. Subclasses
        // carry specifics such as a device code or a transmitted byte count.
        super(reason);
    }

    /**
     * Constructor
     * @param reason Human readable message of why this is thrown
     * @param throwable The previous exception to be wrapped
     */
    public DeviceInteractionException(String reason, Throwable throwable) {
        // The throwable is kept as the cause, so its stack trace stays with this exception.
        super(reason, throwable);
    }

}
