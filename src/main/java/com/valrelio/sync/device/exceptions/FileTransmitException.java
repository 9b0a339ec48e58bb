package com.valrelio.sync.device.exceptions;

/**
 * Error transmitting a file to the device.
 */
public class FileTransmitException extends DeviceInteractionException {

    /**
     * The amount of bytes that were transmitted until the error occurred.
     */
    public final int transmittedSize;

    /**
     * Constructor
     * @param transmittedSize The number of bytes copied until the error occurred.
     * @param throwable The error that occurred.
     */
    public FileTransmitException(int transmittedSize, Throwable throwable) {
        // The message is fixed. Details come from the cause and from transmittedSize, which shows
        // how far the transfer got.
        super("Failed to transmit file onto device", throwable);
        this.transmittedSize = transmittedSize;
    }
}
