/*
 * Lists the two call reminder kinds, each holding a display title and a pair of codes, starting
 * and ending.
 */
package com.valrelio.sync.device.ancs;

/**
 * Call reminder types
 */
public enum NotificationType {
    INCOMING_CALL("Incoming Call", 0xa0, 0xa1), MISSED_CALL("Missed Call", 0xa2, 0xa3);

    private final String mTitle;
    public final int startingCode;
    public final int endingCode;

    private NotificationType(final String title, final int startingCode, final int endingCode) {
        this.mTitle = title;
        this.startingCode = startingCode;
        this.endingCode = endingCode;
    }

    /**
     * Returns the title instead of the constant name, so MISSED_CALL prints as "Missed Call".
     */
    @Override
    public String toString() {
        return mTitle;
    }
}
