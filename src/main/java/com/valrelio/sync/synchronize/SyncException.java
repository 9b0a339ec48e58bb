/*
 * Checked exception that carries an Errors code, so callers can branch on the public messageCode
 * without parsing the message text.
 */
package com.valrelio.sync.synchronize;

public class SyncException extends Exception {
    public final int messageCode;

    public SyncException(int messageCode, Throwable cause) {
        super(createMessage(messageCode), cause);
        this.messageCode = messageCode;
    }

    public SyncException(int messageCode) {
        this(messageCode, null);
    }

    /**
     * Code 15 gives "Sync error: 15". The method is static because it runs inside the super call,
     * before any field is set.
     */
    private static String createMessage(int code) {
        return "Sync error: " + code;
    }
}
