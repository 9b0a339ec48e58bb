/*
 * Names the known device families and maps an advertised name to one of them with whole-string
 * regular expressions, tried in a fixed order where the first match wins. The instance methods
 * then group the types by capability: BLE sync, classic Bluetooth sync, phone connection and
 * notification consumer.
 */
package com.valrelio.sync.device.scan;

import android.text.TextUtils;

import androidx.annotation.NonNull;

public enum DeviceType {

    /**
     * parse never returns TOUCH2, and it returns UNKNOWN for null, empty or unmatched names.
     */
    UNKNOWN,
    LINX,
    LINXGT,
    GT1,
    GT2,
    TOUCH1,
    TOUCH2,
    SW2,
    SR1,
    LX3,
    LX4,
    SX500,
    LX5,
    SX400,
    SX550,
    LX2;

    private static final String PATTERN_LINX1 = ".*(7X\\d{10}).*";

    private static final String PATTERN_LINX_GT = ".*(7G\\d{10}).*";

    private static final String PATTERN_GT1   = ".*GT1(8G\\d{10}).*";
    private static final String PATTERN_GT2   = ".*GT2(8G\\d{10}).*";

    // SW2
    private static final String PATTERN_SW2   = ".*(7P[a-zA-Z\\d]{10}).*";

    private static final String PATTERN_TOUCH1   = ".*(9T[a-zA-Z\\d]{10}).*";

    // SR1
    private static final String PATTERN_SR1   = ".*(7Q[a-zA-Z\\d]{10}).*";

    // LX3
    private static final String PATTERN_LX3   = ".*(7R[a-zA-Z\\d]{10}).*";

    // LX4
    private static final String PATTERN_LX4   = ".*(7S[a-zA-Z\\d]{10}).*";

    // SX500
    private static final String PATTERN_SX500   = ".*(AA\\d{10}).*";

    // LX5
    private static final String PATTERN_LX5   = ".*(AB[a-zA-Z\\d]{10}).*";

    // LX2
    private static final String PATTERN_LX2   = ".*(AE[a-zA-Z\\d]{10}).*";

    // SX400
    private static final String PATTERN_SX400 = ".*(AC\\d{10}).*";

    // SX550
    private static final String PATTERN_SX550 = ".*(AD\\d{10}).*";

    @NonNull
    public static DeviceType parse(String name) {
        // String.matches compiles its pattern on every call, so a name that matches nothing is
        // compiled and tested against all fourteen patterns.
        if (TextUtils.isEmpty(name)) {
            return UNKNOWN;
        }

        // Order matters when a name contains several serials: with both 7R0123456789 and
        // 7P0123456789 present, LX3 is returned because it is tested before SW2.
        if (name.matches(PATTERN_LINX1)) {
            return LINX;
        }

        if (name.matches(PATTERN_SR1)) {
            return SR1;
        }

        if (name.matches(PATTERN_LX3)) {
            return LX3;
        }

        if (name.matches(PATTERN_LX4)) {
            return LX4;
        }

        if (name.matches(PATTERN_LINX_GT)) {
            return LINXGT;
        }

        if (name.matches(PATTERN_LX5)) {
            return LX5;
        }

        if (name.matches(PATTERN_LX2)) {
            return LX2;
        }

        if (name.matches(PATTERN_SW2)) {
            return SW2;
        }

        if (name.matches(PATTERN_GT1)) {
            return GT1;
        }

        if (name.matches(PATTERN_GT2)) {
            return GT2;
        }

        if (name.matches(PATTERN_TOUCH1)) {
            return TOUCH1;
        }

        if (name.matches(PATTERN_SX500)) {
            return SX500;
        }

        if (name.matches(PATTERN_SX400)) {
            return SX400;
        }

        if (name.matches(PATTERN_SX550)) {
            return SX550;
        }

        return UNKNOWN;
    }

    /**
     * False for GT1, GT2, SX400, TOUCH2 and UNKNOWN, which belong to neither sync group.
     */
    public boolean isSyncable() {
        return isBleSync() || isClassicBtSync();
    }

    public boolean isBleSync() {
        return isAny(LINX, LINXGT, SW2, SR1, LX3, LX4, LX5, LX2, SX500, SX550);
    }

    public boolean isClassicBtSync() {
        return this == TOUCH1;
    }

    /**
     * Enum equality is identity, so this is a membership test; an empty argument list returns
     * false.
     */
    public boolean isAny(@NonNull DeviceType... types) {
        for (DeviceType type : types) {
            if (equals(type)) {
                return true;
            }
        }

        return false;
    }

    public boolean isPhoneConnection() {
        return this == SX500 || this == LX5 || this == LX2 || this == SX550;
    }

    /**
     * Both types here are also phone-connection types.
     */
    public boolean isNotificationConsumer() {
        return this == LX5 || this == LX2;
    }

}
