/*
 * Command codes placed in byte 0 of outgoing blocks. Each file read uses a header code followed by
 * the next code for its data, for example 0xC1 then 0xC2 for device info. Because of the byte
 * cast, codes above 0x7F are negative Java byte values.
 */
package com.valrelio.sync.device;

public interface TransferCommands {
    byte SEND_STATUS                    = (byte)0xC8;
    byte REQUEST_DEVICE_STATUS          = (byte)0xC9;
    byte REQ_LOCATION_DATA              = (byte)0xD3;
    byte RESET_ROUNDS                   = (byte)0xD5;
    byte SEND_FILE_HEADER               = (byte)0xC5;
    byte SEND_FILE_DATA                 = (byte)0xC6;
    byte REQUEST_TRANSFER_STATUS        = (byte)0xC7;
    byte REQUEST_COURSE_HEADER          = (byte)0xCA;
    byte REQUEST_COURSE_LIST_DATA       = (byte)0xCB;
    byte READ_USER_COURSES_FILE_HEADER  = (byte)0xD1;
    byte READ_USER_COURSES_FILE         = (byte)0xD2;
    byte READ_PREFERENCES_FILE_HEADER   = (byte)0xCF;
    byte READ_PREFERENCES_FILE          = (byte)0xD0;
    byte READ_LOGS_FILE_HEADER          = (byte)0xCD;
    byte READ_LOGS_FILE                 = (byte)0xCE;
    byte READ_DEVICE_INFO_HEADER        = (byte)0xC1;
    byte READ_DEVICE_INFO               = (byte)0xC2;
    byte READ_ROUNDS_FILE_HEADER        = (byte)0xC3;
    byte READ_ROUNDS_FILE               = (byte)0xC4;
}
