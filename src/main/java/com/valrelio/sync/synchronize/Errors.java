/*
 * Integer codes used as SyncException.messageCode values and matched against the status listener's
 * error list, where the executor also writes them into the MMS stop-transaction reason, such as
 * "Partial:[15][24]". Values are grouped by blank lines, but within a group they are neither
 * consecutive nor ordered, so check every value before adding a new one.
 */
package com.valrelio.sync.synchronize;

public interface Errors {
    /**
     * The executor raises this when the final device status update fails after all steps have run.
     */
    int DEVICE_STATUS_DONE = 2;
    int DEVICE_STATUS_FAILED = 3;
    int DEVICE_STATUS_STEP_FAILED = 4;

    int BEGIN_TRANSACTION = 5;
    int FAILED_DEVICE = 6;
    int FAILED_MMS = 7;
    /**
     * The executor wraps an MmsException thrown while stopping the MMS transaction in this code.
     */
    int STOP_TRANSACTION = 8;
    int STORE_MEMBERSHIP = 9;
    int GET_ROUNDS = 10;
    int UPLOAD_ROUNDS = 11;
    int GET_USER_COURSES_LIST = 12;
    int GET_FAVORITES = 13;
    int STORE_FAVORITES = 14;
    int UPDATE_STATUS = 15;
    int STORE_LOGS = 16;
    int UPLOAD_LOGS = 17;
    int STORE_PREFERENCES = 18;
    int UPLOAD_PREFERENCES = 19;
    int GET_USER_COURSES = 20;
    int UPLOAD_USER_COURSES = 21;
    int GET_MEMBERSHIP = 22;
    int GET_DYNAMIC_DATA = 23;
    int STORE_DYNAMIC_DATA = 24;

    int CONFIRM_FAVORITE_PACK = 25;
    int ACCESS_TO_SCORE_DB_DENIED = 28;
    int INVALID_DEVELOPER_KEY = 27;

    int NO_PRELOADS = 30;

    int READ_DEVICE_INFO = 1;
    int CONNECT_ERROR = 58;
    int GETTING_UPDATE = 47;
    int TRANSFER_FILE_FAIL = 98;
    int CHECKING_UPDATE = 44;
    int READ_FAVORITES_FILE = 42;
    int APP_OS_UPDATE_FAIL = 99;
    int CRC_FAIL = 97;
    int FOTOS_UPLOAD = 93;

    int BATTERY_LOW = 70;
    /**
     * If this or MEMBERSHIP_NEED_REGISTER appears in the listener's error list, onSyncFail
     * discards the reason it has built so far. It replaces it with "Partial:[renew]" or
     * "Partial:[register]".
     */
    int MEMBERSHIP_NEED_RENEW = 69;
    int MEMBERSHIP_NEED_REGISTER = 68;
    int MEMBERSHIP_FILE_INVALID = 66;

    int COURSE_UPDATE = 75;
    int COURSE_PARSING = 76;
    int COURSE_STORE = 77;
    int CANNOT_START_MMS_TRANSACTION = 73;
    int ESN_NOT_VALID = 74;

    int SYNC_NOT_COMPLETED = 80;

    /**
     * -1 is also what onSyncFail writes, as "[-1]", when no errors were collected.
     */
    int NOT_SET = -1;
}
