/*
 * Identifies a scanned device from its advertised name by testing a fixed sequence of regular
 * expressions and keeping the first match. The public parse walks the patterns in order, each
 * through the private parse, which builds an immutable result holding the name, the captured
 * serial and the type. If nothing matches, or the name is null or empty, the result carries
 * UNKNOWN and no serial. statusOneByte then answers from the stored type alone.
 */
package com.valrelio.sync.device.scan;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceRecognizer {

    @NonNull public final String name;
    /**
     * Group 1 of the winning pattern, which is the two-character prefix plus the ten characters
     * after it, e.g. 7X0123456789; it is null whenever type is UNKNOWN.
     */
    @Nullable public final String esn;  // Electronic Serial Number
    @NonNull public final DeviceType type;

    private DeviceRecognizer(@NonNull String name, @Nullable String esn, @NonNull DeviceType type) {
        this.name = name;
        this.esn = esn;
        this.type = type;
    }

    /**
     * True for nine types: LINX, LINXGT, GT1, GT2, SW2, TOUCH1, LX3, LX4 and SR1. False for
     * UNKNOWN, TOUCH2, SX500, SX400, SX550, LX5 and LX2.
     */
    public boolean statusOneByte() {
        return type == DeviceType.LINX ||
                type == DeviceType.LINXGT ||
                type == DeviceType.GT1 ||
                type == DeviceType.GT2 ||
                type == DeviceType.SW2 ||
                type == DeviceType.TOUCH1 ||
                type == DeviceType.LX3 ||
                type == DeviceType.LX4 ||
                type == DeviceType.SR1;
    }

    /**
     * Each pattern must match the whole name, so the surrounding .* lets the serial sit anywhere
     * in it; since . skips line terminators by default, a name containing a newline matches none.
     */
    private static final Pattern PATTERN_LINX1 = Pattern.compile(".*(7X\\d{10}).*");

    private static final Pattern PATTERN_LINX_GT = Pattern.compile(".*(7G\\d{10}).*");

    /**
     * GT1 and GT2 require a literal GT1 or GT2 just before the captured 8G serial, and that prefix
     * is not captured: for XGT18G0123456789 the esn is 8G0123456789.
     */
    private static final Pattern PATTERN_GT1   = Pattern.compile(".*GT1(8G\\d{10}).*");
    private static final Pattern PATTERN_GT2   = Pattern.compile(".*GT2(8G\\d{10}).*");

    // SW2
    private static final Pattern PATTERN_SW2 = Pattern.compile(".*(7P[a-zA-Z\\d]{10}).*");

    /**
     * SW2, TOUCH1, SR1, LX3 and LX4 accept letters as well as digits after the prefix; the other
     * patterns accept digits only.
     */
    private static final Pattern PATTERN_TOUCH1 = Pattern.compile(".*(9T[a-zA-Z\\d]{10}).*");

    // SR1
    private static final Pattern PATTERN_SR1 = Pattern.compile(".*(7Q[a-zA-Z\\d]{10}).*");

    // LX3
    private static final Pattern PATTERN_LX3 = Pattern.compile(".*(7R[a-zA-Z\\d]{10}).*");

    // LX4
    private static final Pattern PATTERN_LX4 = Pattern.compile(".*(7S[a-zA-Z\\d]{10}).*");

    // SX500
    private static final Pattern PATTERN_SX500 = Pattern.compile(".*(AA\\d{10}).*");

    // LX5
    private static final Pattern PATTERN_LX5 = Pattern.compile(".*(AB\\d{10}).*");

    // LX2
    private static final Pattern PATTERN_LX2 = Pattern.compile(".*(AE\\d{10}).*");

    // SX400
    private static final Pattern PATTERN_SX400 = Pattern.compile(".*(AC\\d{10}).*");

    // SX550
    private static final Pattern PATTERN_SX550 = Pattern.compile(".*(AD\\d{10}).*");

    @NonNull
    public static DeviceRecognizer parse(String name) {
        // TextUtils.isEmpty is true for null as well as empty, so no pattern ever runs on null.
        if (TextUtils.isEmpty(name)) {
            return new DeviceRecognizer(name, null, DeviceType.UNKNOWN);
        }

        {
            // Order decides ties: a name holding both 7X0123456789 and AA0123456789 returns LINX,
            // because LINX is tried before SX500.
            DeviceRecognizer linx = parse(name, PATTERN_LINX1, DeviceType.LINX);
            if (linx != null) {
                return linx;
            }
        }

        {
            DeviceRecognizer linx = parse(name, PATTERN_LINX_GT, DeviceType.LINXGT);
            if (linx != null) {
                return linx;
            }
        }

        {
            DeviceRecognizer sw = parse(name, PATTERN_SW2, DeviceType.SW2);
            if (sw != null) {
                return sw;
            }
        }

        {
            DeviceRecognizer sr1 = parse(name, PATTERN_SR1, DeviceType.SR1);
            if (sr1 != null) {
                return sr1;
            }
        }

        {
            DeviceRecognizer lx3 = parse(name, PATTERN_LX3, DeviceType.LX3);
            if (lx3 != null) {
                return lx3;
            }
        }

        {
            DeviceRecognizer lx4 = parse(name, PATTERN_LX4, DeviceType.LX4);
            if (lx4 != null) {
                return lx4;
            }
        }

        {
            DeviceRecognizer lx5 = parse(name, PATTERN_LX5, DeviceType.LX5);
            if (lx5 != null) {
                return lx5;
            }
        }

        {
            DeviceRecognizer lx2 = parse(name, PATTERN_LX2, DeviceType.LX2);
            if (lx2 != null) {
                return lx2;
            }
        }

        {
            DeviceRecognizer gt1 = parse(name, PATTERN_GT1, DeviceType.GT1);
            if (gt1 != null) {
                return gt1;
            }
        }

        {
            DeviceRecognizer gt2 = parse(name, PATTERN_GT2, DeviceType.GT2);
            if (gt2 != null) {
                return gt2;
            }
        }

        {
            DeviceRecognizer touch1 = parse(name, PATTERN_TOUCH1, DeviceType.TOUCH1);
            if (touch1 != null) {
                return touch1;
            }
        }

        {
            DeviceRecognizer sx500 = parse(name, PATTERN_SX500, DeviceType.SX500);
            if (sx500 != null) {
                return sx500;
            }
        }

        {
            DeviceRecognizer sx400 = parse(name, PATTERN_SX400, DeviceType.SX400);
            if (sx400 != null) {
                return sx400;
            }
        }

        {
            DeviceRecognizer sx550 = parse(name, PATTERN_SX550, DeviceType.SX550);
            if (sx550 != null) {
                return sx550;
            }
        }

        // Reached when none of the fourteen patterns match, so the esn stays null.
        return new DeviceRecognizer(name, null, DeviceType.UNKNOWN);
    }

    @Nullable
    private static DeviceRecognizer parse(String name, Pattern pattern, DeviceType deviceType) {
        Matcher matcher = pattern.matcher(name);
        // A null return lets the caller fall through to the next pattern.
        if (!matcher.matches()) {
            return null;
        }
        // The leading .* is greedy, so if a serial occurs twice group 1 is the later one: for
        // 7X0000000000 7X1111111111 the esn is 7X1111111111.
        return new DeviceRecognizer(name, matcher.group(1), deviceType);
    }
}
