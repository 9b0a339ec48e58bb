/*
 * Describes a GATT primary service with notification-source, control-point and data-source
 * characteristics. The no-argument constructor builds it locally, and the list constructor finds
 * it among discovered services. Both constructors fill the same final fields, and they expose the
 * first descriptor of the notification and data characteristics as notifDescriptor and
 * dataDescriptor. Static helpers test a characteristic's role by UUID and turn services,
 * characteristics, descriptors and UUIDs into short log labels, falling back to the UUID string.
 */
package com.valrelio.devices.ancs;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class AncsGatt {

    /**
     * Bit flags, each a distinct power of two so they can be combined with |; of these only
     * GATT_PERM_RD and GATT_PERM_WR feed the constants below.
     */
    private static final int GATT_PERM_NONE = 0;
    private static final int GATT_PERM_RD = 1;
    private static final int GATT_PERM_RD_UNAUTH = 2;
    private static final int GATT_PERM_RD_AUTH = 4;
    private static final int GATT_PERM_RD_AUTZ = 8;
    private static final int GATT_PERM_WR = 16;
    private static final int GATT_PERM_WR_UNAUTH = 32;
    private static final int GATT_PERM_WR_AUTH = 64;
    private static final int GATT_PERM_WR_AUTZ = 128;
    private static final int GATT_PERM_NI_UNAUTH = 512;
    private static final int GATT_PERM_NI_AUTH = 1024;
    private static final int GATT_PERM_NI_AUTZ = 2048;
    private static final int GATT_PERM_NI = 256;
    private static final int GATT_PERM_EKS = 4096;
    private static final int GATT_PERM_ENC = 16384;
    private static final int GATT_PERM_HIDE = 8192;
    private static final int GATT_PERM_NOTIFY_COMP_EN = 32768;

    private static final UUID PRIMARY_SERVICE_UUID = UUID.fromString("7905F431-B5CE-4E99-A40F-4B1E122D00D0");
    private static final UUID NOTIFICATION_SOURCE_UUID = UUID.fromString("9FBF120D-6301-42D9-8C58-25E699A21DBD");
    private static final UUID CONTROL_POINT_UUID = UUID.fromString("69D1D8F3-45E1-49A8-9821-9BBDFDAAD9D9");
    private static final UUID DATA_SOURCE_UUID = UUID.fromString("22EAC6E9-24D6-4BB5-BE44-B36ACE7C7BFB");

    /**
     * These equal 1 and 16, the same values the platform uses for PERMISSION_READ and
     * PERMISSION_WRITE, so they can be passed to the platform constructors.
     */
    private static final int PERMISSION_READ = AncsGatt.GATT_PERM_RD;
    private static final int PERMISSION_WRITE = AncsGatt.GATT_PERM_WR;

    /**
     * 0x2902 is the standard Bluetooth Client Characteristic Configuration descriptor; a client
     * writes it to turn notifications on or off.
     */
    public static final UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID = UUID
            .fromString("00002902-0000-1000-8000-00805f9b34fb");


    /**
     * Set by either constructor and never reassigned; in the list constructor this is the
     * discovered service object, not a new one.
     */
    public final BluetoothGattService service;
    public final BluetoothGattCharacteristic notification;
    public final BluetoothGattCharacteristic control;
    public final BluetoothGattCharacteristic data;

    public final BluetoothGattDescriptor notifDescriptor;
    public final BluetoothGattDescriptor dataDescriptor;


    public AncsGatt() {
        // Local construction: the control characteristic is write-only, and the other two are
        // notify characteristics built by createNotifyCharacteristic.
        service = new BluetoothGattService(PRIMARY_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);

        notification = createNotifyCharacteristic(NOTIFICATION_SOURCE_UUID);
        service.addCharacteristic(notification);

        control = new BluetoothGattCharacteristic(CONTROL_POINT_UUID,
                BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(control);

        data = createNotifyCharacteristic(DATA_SOURCE_UUID);
        service.addCharacteristic(data);

        // Index 0 is valid here because createNotifyCharacteristic adds exactly one descriptor,
        // the 0x2902 one, to each notify characteristic.
        notifDescriptor = notification.getDescriptors().get(0);
        dataDescriptor = data.getDescriptors().get(0);
    }


    /**
     * Takes the first service whose UUID matches and ignores any later duplicates; if none
     * matches, it throws before any characteristic is looked up.
     */
    public AncsGatt(List<BluetoothGattService> services) throws AncsInvalidException {
        BluetoothGattService ser = null;

        for(BluetoothGattService s: services) {
            if (s.getUuid().equals(PRIMARY_SERVICE_UUID)) {
                ser = s;
                break;
            }
        }

        service = ser;
        if (service == null) {
            throw new AncsInvalidException("Ancs service not found");
        }

        // The characteristics are fetched by UUID from the matched service rather than created, so
        // they carry whatever the remote side reported.
        notification = service.getCharacteristic(NOTIFICATION_SOURCE_UUID);
        control = service.getCharacteristic(CONTROL_POINT_UUID);
        data = service.getCharacteristic(DATA_SOURCE_UUID);

        notifDescriptor = notification.getDescriptors().get(0);
        dataDescriptor = data.getDescriptors().get(0);

    }

    public static boolean isNotification(BluetoothGattCharacteristic characteristic) {
        return NOTIFICATION_SOURCE_UUID.equals(characteristic.getUuid());
    }

    public static boolean isData(BluetoothGattCharacteristic characteristic) {
        return DATA_SOURCE_UUID.equals(characteristic.getUuid());
    }


    /**
     * Builds a colon-separated string of six two-character groups from the first 12 characters,
     * padding short input with '0' and dropping anything past 12. For example, "ABCDEF" gives
     * "AB:CD:EF:00:00:00".
     */
    public static String getServerNameByEsn(String dsn) {
        StringBuilder sb = new StringBuilder();
        int dsnLen = dsn.length();

        for (int i = 0; i < 12; i++) {
            // A colon goes before every even index except 0, which yields the pair grouping: a
            // colon goes before characters 2, 4, 6, 8 and 10.
            if (i > 0 && i % 2 == 0) {
                sb.append(':');
            }

            char ch = '0';
            if (i < dsnLen) {
                ch = dsn.charAt(i);
            }

            sb.append(ch);
        }

        return sb.toString();
    }

    /**
     * Recognises the service, all three characteristics and the 0x2902 descriptor UUID in one
     * lookup; the typed print methods below split this by object kind.
     */
    @Deprecated
    public static String printUUID(UUID uuid) {
        if (PRIMARY_SERVICE_UUID.equals(uuid)) {
            return "ANCSService";
        }
        if (NOTIFICATION_SOURCE_UUID.equals(uuid)) {
            return "NotificationCh";
        }
        if (CONTROL_POINT_UUID.equals(uuid)) {
            return "ControlCh";
        }
        if (DATA_SOURCE_UUID.equals(uuid)) {
            return "DataCh";
        }
        if (CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID.equals(uuid)) {
            return "NotifDescriptor";
        }

        return uuid.toString();
    }


    public static String printService(BluetoothGattService service) {
        UUID serviceUuid = service.getUuid();

        if (PRIMARY_SERVICE_UUID.equals(serviceUuid)) {
            return "ANCSService";
        }

        return serviceUuid.toString();
    }


    public static String printCharacteristic(BluetoothGattCharacteristic characteristic) {
        UUID uuid = characteristic.getUuid();

        if (NOTIFICATION_SOURCE_UUID.equals(uuid)) {
            return "NotificationCh";
        }
        if (CONTROL_POINT_UUID.equals(uuid)) {
            return "ControlCh";
        }
        if (DATA_SOURCE_UUID.equals(uuid)) {
            return "DataCh";
        }

        return uuid.toString();
    }


    public static String printDescriptor(BluetoothGattDescriptor descriptor) {
        UUID uuid = descriptor.getUuid();

        // Descriptors other than 0x2902 are shown as their raw UUID.
        if (!CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID.equals(uuid)) {
            return uuid.toString();
        }

        BluetoothGattCharacteristic ch = descriptor.getCharacteristic();

        if (isNotification(ch)) {
            return "notifDescriptor";
        }

        if (isData(ch)) {
            return "dataDescriptor";
        }

        // Reached for a 0x2902 descriptor on any characteristic other than notification or data,
        // including a remote characteristic with an unknown UUID.
        return "notification descriptor of " + printCharacteristic(ch);
    }


    /**
     * Builds a characteristic with only the notify property and read permission, and attaches one
     * writable 0x2902 descriptor so a client can enable notifications.
     */
    private static BluetoothGattCharacteristic createNotifyCharacteristic(UUID uuid) {
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    PERMISSION_READ);

        BluetoothGattDescriptor descriptor = new BluetoothGattDescriptor(
                CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID,
                PERMISSION_WRITE);
        ch.addDescriptor(descriptor);

        return ch;
    }


}
