/*
 * Maps the byte codes of device file types to a readable name and a file name, and maps a received
 * byte back to its type. A byte with no constant, such as 0x0A, resolves to Unknown.
 */
package com.valrelio.sync.device;

/**
 * File types known to the device.
 */
public enum FileType {
    Unknown         (0x00, "Unknown"),
    Application     (0x01, "Application", "app.bin"),
    OS              (0x02, "OS"),
    Bootloader      (0x03, "Bootloader"),
    Firmware        (0x04, "Firmware"),
    Preloads        (0x05, "Preloads"),
    Membership      (0x06, "Membership"),
    LanguagePack    (0x07, "LanguagePack"),
    Settings        (0x08, "Settings"),
    UserCourses     (0x09, "UserCourses"),
    GPSFirmware     (0x0B, "GPSFirmware"),
    TestTransfer    (0x0C, "TestTransfer"),
    Rounds          (0x0D, "Rounds"),
    DeviceInfo      (0x0E, "DeviceInfo", "devinfo.bin"),
    CourseList      (0x0F, "CourseList"),
    DeviceStatus    (0x10, "DeviceStatus"),
    Favorites       (0x11, "Favorites"),
    DynamicData     (0x12, "DynamicData", "dyndata.bin"),
    BTFirmware      (0x13, "BTFirmware"),
    HelpScreens     (0x14, "HelpScreens"),
    SplashScreens   (0x15, "SplashScreens"),
    Clubs           (0x16, "Clubs"),
    Logs            (0x17, "Logs"),
    Odometer        (0x18, "Odometer"),
    Preferences     (0x19, "Preferences"),
    SingleCourse    (0x1A, "SingleCourse"),
    GettingUpdate   (0x1B, "GettingUpdate"),
    Update          (0x1C, "Update"),
    Notification    (0x1D, "Notification");

    public final byte value;
    public final String readable;
    public final String fileName;

    FileType(int value, String readable) {
        // The default file name is the lowercased readable name plus ".bin", so UserCourses gives
        // "usercourses.bin"; only Application, DeviceInfo and DynamicData set their own names.
        this(value, readable, readable.toLowerCase() + ".bin");
    }

    FileType(int value, String readable, String fileName) {
        this.readable = readable;
        // Every code here, from 0x00 up to 0x1D, fits in a byte, so the cast keeps its value.
        this.value = (byte) value;
        this.fileName = fileName;
    }

    public static FileType fromValue(byte value) {
        // A linear scan over all constants; the first match is returned, and 0x00 matches Unknown
        // itself.
        for (FileType fileType : FileType.values()) {
            if (value == fileType.value)
                return fileType;
        }
        return Unknown;
    }

    @Override
    public String toString() {
        return readable;
    }
}
