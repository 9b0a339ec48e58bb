/*
 * Parses the device's info file, a comma-separated list of code=value items, into a map, and turns
 * the map back into the same kind of string. File writes the received packets into the
 * ByteArrayOutputStream given to its constructor and, once the CRC check passes, calls onFileRead,
 * which replaces the map's contents. Getters read single codes from that map, with numeric ones
 * falling back to 0, and the hasPending methods test bits of the sync-flag value.
 * getFormattedString rebuilds the string, combining or defaulting some values.
 */
package com.valrelio.sync.device.parsing;

import android.text.TextUtils;

import com.valrelio.sync.device.exceptions.DeviceInteractionException;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.HashMap;

// The file that holds DeviceInfo is a comma-separated list of key=value items
public class DeviceInfo extends File {
	
    /**
     * Item codes as they appear before the '=' in the file; onFileRead lowercases each name, so
     * these must stay lowercase to match.
     */
    protected static final String DEV_INFO_MODE = "0x13";

    protected static final String DEV_INFO_TYPE_MAC = "0x11";

    protected static final String DEV_INFO_TYPE_BLE_MAC = "0x12";

    protected static final String DEV_INFO_TYPE_LOGS_SIZE = "0x10";

    protected static final String DEV_INFO_TYPE_APP_VER = "0x05";

    protected static final String DEV_INFO_TYPE_PLATFORM = "0x0f";

    protected static final String DEV_INFO_TYPE_ANDROID_OS_VER = "0x03";

    protected static final String DEV_INFO_TYPE_DEVICE_OS_VER = "0x04";

    protected static final String DEV_INFO_TYPE_MAPPACK_FORMAT_VERSION = "0x0d";

    protected static final String DEV_INFO_TYPE_FIRST_PLAY_DATE = "0x0e";

    protected static final String DEV_INFO_TYPE_SYNC_TYPE_FLAG = "0x0c";

    protected static final String DEV_INFO_TYPE_BATTERY_PERCENT = "0x0b";

    protected static final String DEV_INFO_TYPE_ODOMETER_SESSION_COUNT = "0x0a";

    protected static final String DEV_INFO_TYPE_ROUND_COUNT = "0x09";

    protected static final String DEV_INFO_TYPE_LANGPACK_VER = "0x08";

    protected static final String DEV_INFO_TYPE_MAPPACK_VER = "0x07";

    protected static final String DEV_INFO_TYPE_FIRMWARE_VER = "0x06";

    protected static final String DEV_INFO_TYPE_ESN = "0x02";

    protected static final String DEV_INFO_TYPE_COMM_VER = "0x01";

    static final String COMM_VER = "001";
	
	public static String PLATFORM_WIFI = "Wi-Fi";
	public static String PLATFORM_USB = "USB";
	public static String PLATFORM_Bluetooth = "Bluetooth";
	public static String PLATFORM_SG360_Android = "SG360_Android";

    /**
     * Bit masks tested against the integer under the sync-type code; for example a value of 5 sets
     * the rounds and prefs bits.
     */
    protected static final int ROUNDS_SYNC_FLAG = 1;

    protected static final int FAVORITES_SYNC_FLAG = 2;

    protected static final int PREFS_SYNC_FLAG = 4;

    protected static final int USER_COURSES_SYNC_FLAG = 8;

    protected static final int LOGS_SYNC_FLAG = 16;
    /**
     * Keyed by item code; it starts with only the comm version and is cleared and refilled on each
     * file read.
     */
    protected final HashMap<String, String> mValues = new HashMap<>();

    public DeviceInfo() {
        super(new ByteArrayOutputStream());

        // This default is lost once onFileRead clears the map, so after a read the comm version is
        // whatever the device sent, or null.
        mValues.put(DeviceInfo.DEV_INFO_TYPE_COMM_VER, DeviceInfo.COMM_VER);
    }

    public String getCommVersion() {
        return mValues.get(DeviceInfo.DEV_INFO_TYPE_COMM_VER);
    }

    public String getEsn() {
        return mValues.get(DeviceInfo.DEV_INFO_TYPE_ESN);
    }

    /**
     * Reads the same code as getAndroidOsVersion.
     */
    public String getBootVersion() {
        return mValues.get(DeviceInfo.DEV_INFO_TYPE_ANDROID_OS_VER);
    }
    
    public String getAndroidOsVersion() {
    	return mValues.get(DeviceInfo.DEV_INFO_TYPE_ANDROID_OS_VER);
    }
    
    public String getDeviceOsVersion() {
    	return mValues.get(DeviceInfo.DEV_INFO_TYPE_DEVICE_OS_VER);
    }
    
    public String getFirmwareVersion() {
    	return mValues.get(DeviceInfo.DEV_INFO_TYPE_FIRMWARE_VER);
    }
    public String getAppVersion() {
    	return mValues.get(DeviceInfo.DEV_INFO_TYPE_APP_VER);
    }

    public String getMapPackVersion() {
        return mValues.get(DeviceInfo.DEV_INFO_TYPE_MAPPACK_VER);
    }
    
    public String getMapPackFormatVersion() {
    	return mValues.get(DeviceInfo.DEV_INFO_TYPE_MAPPACK_FORMAT_VERSION);
    }

    public String getLanguagePackVersion() {
        return mValues.get(DeviceInfo.DEV_INFO_TYPE_LANGPACK_VER);
    }
    
    public String getPlatform() {
    	return mValues.get(DeviceInfo.DEV_INFO_TYPE_PLATFORM);
    }

    /**
     * A missing value makes parseInt throw on null, and a non-numeric one throws
     * NumberFormatException; both cases return 0.
     */
    public int getRoundCount() {
        final String rounds = mValues.get(DeviceInfo.DEV_INFO_TYPE_ROUND_COUNT);
        try {
            return Integer.parseInt(rounds);
        }
        catch (final Exception e) {
            return 0;
        }
    }

    public String getOdometerSessions() {
        return mValues.get(DeviceInfo.DEV_INFO_TYPE_ODOMETER_SESSION_COUNT);
    }

    /**
     * Missing or unparseable flags give 0, meaning no flag bits are set.
     */
    public int getSyncFlags() {
        try {
            return Integer.parseInt(mValues.get(DeviceInfo.DEV_INFO_TYPE_SYNC_TYPE_FLAG));
        }
        catch (final Exception e) {
            return 0;
        }
    }

    public String getBattery() {
        return mValues.get(DeviceInfo.DEV_INFO_TYPE_BATTERY_PERCENT);
    }

    public int getLogsSize() {
        final String logsSize = mValues.get(DeviceInfo.DEV_INFO_TYPE_LOGS_SIZE);
        try {
            return Integer.parseInt(logsSize);
        }
        catch (final Exception e) {
            return 0;
        }
    }

    public String getFirstPlayDate() {
        return mValues.get(DeviceInfo.DEV_INFO_TYPE_FIRST_PLAY_DATE);
    }

    public String getMac() {
        return mValues.get(DeviceInfo.DEV_INFO_TYPE_MAC);
    }

    public String getBLEMac() {
        return mValues.get(DeviceInfo.DEV_INFO_TYPE_BLE_MAC);
    }

    public boolean hasPendingLogs() {
        return (getSyncFlags() & LOGS_SYNC_FLAG) != 0;
    }

    public boolean hasPendingUserCourses() {
        return (getSyncFlags() & USER_COURSES_SYNC_FLAG) != 0;
    }

    public boolean hasPendingPrefs() {
        return (getSyncFlags() & PREFS_SYNC_FLAG) != 0;
    }

    public boolean hasPendingFavorites() {
        return (getSyncFlags() & FAVORITES_SYNC_FLAG) != 0;
    }

    /**
     * Rounds count as pending when the round count is positive, even if the rounds flag bit is
     * clear.
     */
    public boolean hasPendingRounds() {
        return getRoundCount() > 0 || (getSyncFlags() & ROUNDS_SYNC_FLAG) != 0;
    }

    public boolean hasAnyPendingData() {
        return hasPendingLogs() || hasPendingUserCourses() || hasPendingPrefs() || hasPendingFavorites()
                || hasPendingRounds();
    }

    /**
     * An empty or missing value gives null, and a non-numeric one also gives null via
     * fromStrValue, but a number with no matching mode, such as 2, makes fromIntValue throw
     * IllegalArgumentException.
     */
    public DeviceMode getDeviceMode() {
        if (TextUtils.isEmpty(mValues.get(DEV_INFO_MODE))) {
            return null;
        }
        return DeviceMode.fromStrValue(mValues.get(DEV_INFO_MODE));
    }

    private void addValueToStringBuilder(final StringBuilder sb, final String name) {
        addValueToStringBuilder(sb, name, mValues.get(name));
    }

    /**
     * Skips null or empty values entirely, so absent items produce no 'code=' text; each appended
     * item is prefixed with a comma because the comm version is always written first.
     */
    private void addValueToStringBuilder(final StringBuilder sb, final String name, final String value) {
        if (TextUtils.isEmpty(value)) {
            return;
        }
        sb.append(",");
        sb.append(name);
        sb.append('=');
        sb.append(value);
    }

    public String getFormattedString() {
        // The comm version is written first with no leading comma, and the remaining items follow
        // in the fixed order below, with the mode last.
        final StringBuilder sb = new StringBuilder(DeviceInfo.DEV_INFO_TYPE_COMM_VER);
        sb.append("=");
        sb.append(getCommVersion());

        addValueToStringBuilder(sb, DeviceInfo.DEV_INFO_TYPE_ESN, getEsn());
        
        addValueToStringBuilder(sb, DeviceInfo.DEV_INFO_TYPE_ANDROID_OS_VER, getAndroidOsVersion());
        addValueToStringBuilder(sb, DeviceInfo.DEV_INFO_TYPE_DEVICE_OS_VER, getDeviceOsVersion());
        
        // Firmware and app versions share the firmware code: '1.2' and '3' become '1.2.3', an
        // empty firmware falls back to the app version alone, and an empty app version leaves the
        // firmware as is.
        String firmwareVersion = getFirmwareVersion();
        String appVersion = getAppVersion();
        String appVersionDisplay = firmwareVersion;
        if (TextUtils.isEmpty(appVersionDisplay)) {
        	appVersionDisplay = appVersion;
        }
        else if (TextUtils.isEmpty(appVersion) == false) {
        	appVersionDisplay += "." +appVersion;
        }
        
        addValueToStringBuilder(sb, DeviceInfo.DEV_INFO_TYPE_FIRMWARE_VER, appVersionDisplay);
        
        addValueToStringBuilder(sb, DeviceInfo.DEV_INFO_TYPE_MAPPACK_VER, getMapPackVersion());
        addValueToStringBuilder(sb, DeviceInfo.DEV_INFO_TYPE_LANGPACK_VER, getLanguagePackVersion());
        
        // String.valueOf never yields an empty string, so round count, sync flags and logs size
        // are always written, as 0 when missing or unparseable.
        addValueToStringBuilder(sb, DeviceInfo.DEV_INFO_TYPE_ROUND_COUNT, String.valueOf(getRoundCount()));
        
        addValueToStringBuilder(sb, DeviceInfo.DEV_INFO_TYPE_ODOMETER_SESSION_COUNT, getOdometerSessions());
        addValueToStringBuilder(sb, DeviceInfo.DEV_INFO_TYPE_BATTERY_PERCENT, getBattery());
        addValueToStringBuilder(sb, DeviceInfo.DEV_INFO_TYPE_SYNC_TYPE_FLAG, String.valueOf(getSyncFlags()));
        
        addValueToStringBuilder(sb, DeviceInfo.DEV_INFO_TYPE_MAPPACK_FORMAT_VERSION, getMapPackFormatVersion());
        
        // An empty platform, or 'Bluetooth' in any case, is written as 'SG360_Android'; other
        // values pass through unchanged.
        String platform = getPlatform();
        if (TextUtils.isEmpty(platform) || PLATFORM_Bluetooth.equalsIgnoreCase(platform)) {
        	platform = PLATFORM_SG360_Android;
        }
        addValueToStringBuilder(sb, DeviceInfo.DEV_INFO_TYPE_PLATFORM, platform);
        
        addValueToStringBuilder(sb, DeviceInfo.DEV_INFO_TYPE_FIRST_PLAY_DATE, getFirstPlayDate());
        
        addValueToStringBuilder(sb, DeviceInfo.DEV_INFO_TYPE_LOGS_SIZE, String.valueOf(getLogsSize()));
        
        addValueToStringBuilder(sb, DeviceInfo.DEV_INFO_TYPE_MAC, getMac());
        addValueToStringBuilder(sb, DeviceInfo.DEV_INFO_TYPE_BLE_MAC, getBLEMac());

        // Uses the raw map value, so the mode is written exactly as the device sent it, not
        // re-encoded from DeviceMode.
        addValueToStringBuilder(sb, DEV_INFO_MODE);

        return sb.toString();
    }

    @Override
    protected void onFileRead(final OutputStream outstream) throws DeviceInteractionException {
        // The cast holds because the constructor passes a ByteArrayOutputStream to File, which
        // hands the same stream back here.
        final ByteArrayOutputStream bas = (ByteArrayOutputStream)outstream;
        final byte[] bs = bas.toByteArray();
        // Decodes with the platform default charset.
        final String str = new String(bs);

        // Trailing empty items are dropped by split, but an empty file yields one empty item,
        // which has no '=' and is rejected.
        final String[] items = str.split(",");
        // Because the map is cleared before parsing, a throw partway through leaves only the items
        // parsed so far.
        mValues.clear();
        for (final String item : items) {
            final int eqSignPos = item.indexOf("=");
            if (eqSignPos < 0) {
                throw new DeviceInteractionException("Item does not contain equal sign: " + item);
            }
            // Splits at the first '=', so values may contain '='; a repeated name keeps the later
            // value.
            final String name = item.substring(0, eqSignPos).toLowerCase();
            final String value = item.substring(eqSignPos + 1);
            mValues.put(name, value);
        }
    }
}
