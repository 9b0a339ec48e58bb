package com.valrelio.sync.mms;

public class MmsException extends Exception {

    public int code = 7;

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
