/*
 * An MmsException raised for an Error status with a positive Code, keeping the full response xml.
 */
package com.valrelio.sync.mms;

public class MmsStatusErrorException extends MmsException {
    private static final String MESSAGE = "MMS responded  status=error";

    public final String xml;

    public MmsStatusErrorException(String xml, int code) {
        super(MESSAGE, code);
        this.xml = xml;
    }
}
