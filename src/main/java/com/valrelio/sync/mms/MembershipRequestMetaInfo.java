/*
 * Holds a request's timestamp and file-format string. Both are set only by the constructor, and
 * callers can only read them back.
 */
package com.valrelio.sync.mms;

public class MembershipRequestMetaInfo {

    private final String fileFormat;
    private long timestamp = 0;


    public MembershipRequestMetaInfo(long timestamp, String fileFormat) {
        this.timestamp = timestamp;
        this.fileFormat = fileFormat;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getFileFormat() {
        return fileFormat;
    }
}
