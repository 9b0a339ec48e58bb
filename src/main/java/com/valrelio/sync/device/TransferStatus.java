/*
 * Maps the integer status codes of a device transfer to named outcomes, each with a readable
 * message; byCode turns a received code back into its constant.
 */
package com.valrelio.sync.device;

import java.security.InvalidParameterException;

public enum TransferStatus {
    Success(0, "Success"), Busy(1, "Device is busy"), Fail(2, "Transfer failed"), CRCFail(3, "CRC fail");

    public final int intValue;
    public final String errorMessage;

    private TransferStatus(final int intValue, final String errorMessage) {
        this.intValue = intValue;
        this.errorMessage = errorMessage;
    }

    /**
     * Searches values() in order, so byCode(3) returns CRCFail; any code outside 0 to 3 throws
     * InvalidParameterException instead of returning null.
     */
    public static TransferStatus byCode(final int code) {
        for (final TransferStatus status : TransferStatus.values()) {
            if (status.intValue == code) {
                return status;
            }
        }
        throw new InvalidParameterException("Unknown transfer status code: " + code);
    }
}
