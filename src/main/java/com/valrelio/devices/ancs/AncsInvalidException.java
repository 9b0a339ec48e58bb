/*
 * Checked exception for a missing service or an unsupported message command.
 */
package com.valrelio.devices.ancs;

public class AncsInvalidException extends Exception {
    public AncsInvalidException(String message) {
        super(message);
    }
}
