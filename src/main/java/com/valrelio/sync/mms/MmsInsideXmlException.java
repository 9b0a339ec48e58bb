/*
 * MmsException for replies that arrived but reported an error. It keeps the raw XML text with a
 * fixed message and the default FAILED_MMS code.
 */
package com.valrelio.sync.mms;

public class MmsInsideXmlException extends MmsException {

    private static final String MESSAGE = "MMS responded but an error in the response";
    public final String xml;

    public MmsInsideXmlException(String xml) {
        super(MESSAGE);
        this.xml = xml;
    }

    public MmsInsideXmlException(String xml, Exception xmlException) {
        super(MESSAGE, xmlException);
        this.xml = xml;
    }
}
