/*
 * Checked MMS failure carrying a public numeric code. The code starts as Errors.FAILED_MMS, and
 * only the message-and-code constructor replaces it.
 */
package com.valrelio.sync.mms;

import com.valrelio.sync.synchronize.Errors;

public class MmsException extends Exception {

    public int code = Errors.FAILED_MMS;

    public MmsException(String message) {
        super(message);
    }

    public MmsException(String message, int code) {
        super(message);
        this.code = code;
    }

    public MmsException(String message, Throwable cause) {
        super(message, cause);
    }

}
