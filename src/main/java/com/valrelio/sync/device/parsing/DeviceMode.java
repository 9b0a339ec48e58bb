/*
 * Maps the numeric mode codes the device reports, from DeviceInfo text or a LocationInfo byte, to
 * enum constants; there is no constant for 2.
 */
package com.valrelio.sync.device.parsing;

import timber.log.Timber;

/**
 * Represents device mode that was read by DeviceInfo, which is received from the
 * device.
 */
public enum DeviceMode {
    DEFAULT(0), GOLF(1), TIME(3), SYNC(4);

    private static final String TAG = "DeviceMode";

    public final int value;

    private DeviceMode(final int value) {
        this.value = value;
    }

    /**
     * Linear search over all constants; any unmatched value throws IllegalArgumentException.
     */
    public static DeviceMode fromIntValue(final int value) {
        for (final DeviceMode mode : values()) {
            if (mode.value == value) {
                return mode;
            }
        }

        throw new IllegalArgumentException("Unknown value " + value);
    }

    /**
     * Only a parse failure, including null, is logged and returns null; a parsed number with no
     * constant still throws from fromIntValue.
     */
    public static DeviceMode fromStrValue(final String strModeVal) {
        int val;
        try {
            val = Integer.parseInt(strModeVal);
        }
        catch (final Exception e) {
            Timber.tag(TAG).i(e, "Cannot parse device mode from value %s", strModeVal);
            return null;
        }
        return DeviceMode.fromIntValue(val);
    }

    public byte code() {
        return (byte)value;
    }
}
