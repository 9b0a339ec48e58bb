package com.valrelio.devices.ancs;

public final class NotificationConsumerConstants {
    public static final byte NULL_TERMINATED = 0;

    // Details provided with the notification event
    public static interface EventID{
        public static final byte EVENT_ID_NOTIFICATION_ADDED = 0;
        public static final byte EVENT_ID_NOTIFICATION_MODIFIED = 1;
        public static final byte EVENT_ID_NOTIFICATION_REMOVED = 2;
    }

    // Flags describing the notification
    public static interface EventFlag{
        byte EVENT_FLAG_SILENT = (1<<0);
        byte EVENT_FLAG_IMPORTANT = (1<<1);
        byte EVENT_FLAG_PRE_EXISTING = (1<<2);
        byte EVENT_FLAG_POSITIVE_ACTION = (1<<3);
        byte EVENT_FLAG_NEGATIVE_ACTION = (1<<4);
    }

    // The Category ID describing type of notification
    public static interface CategoryID{
        byte CATRGORY_ID_OTHER = 0;
        byte CATRGORY_ID_INCOMING_CALL = 1;
        byte CATRGORY_ID_MISSED_CALL = 2;
        byte CATRGORY_ID_VOICE_MAIL = 3;
        byte CATRGORY_ID_SOCIAL = 4;
        byte CATRGORY_ID_SCHEDULE = 5;
        byte CATRGORY_ID_EMAIL = 6;
        byte CATRGORY_ID_NEWS = 7;
        byte CATRGORY_ID_HEALTH_AND_FITNESS = 8;
        byte CATRGORY_ID_BUSINESS_AND_FINANCE = 9;
        byte CATRGORY_ID_LOCATION = 10;
        byte CATRGORY_ID_ENTERTAINMENT = 11;
    }

    // Identifies commands
    public static interface CommandID{
        byte COMMAND_ID_GET_NOTIFICATION_ATTRIBUTES = 0;
        byte COMMAND_ID_GET_APP_ATTRIBUTES = 1;
        byte COMMAND_ID_PERFORM_NOTIFICATION_ACTION = 2;
    }

    // Attribute IDs for iOS notifications
    public static interface NotificationAttributeID{
        byte NOTIFICATION_ATTRIBUTE_ID_APP_IDENTIFIER = 0;
        byte NOTIFICATION_ATTRIBUTE_ID_TITLE = 1;//Needs to be followed by a 2-bytes max length parameter
        byte NOTIFICATION_ATTRIBUTE_ID_SUB_TITLE = 2;//Needs to be followed by a 2-bytes max length parameter
        byte NOTIFICATION_ATTRIBUTE_ID_MESSAGE = 3;//Needs to be followed by a 2-bytes max length parameter
        byte NOTIFICATION_ATTRIBUTE_ID_MESSAGE_SIZE = 4;
        byte NOTIFICATION_ATTRIBUTE_ID_DATE = 5;
        byte NOTIFICATION_ATTRIBUTE_ID_POSITIVE_ACTION_LABEL = 6;
        byte NOTIFICATION_ATTRIBUTE_ID_NEGATIVE_ACTION_LABEL = 7;
    }

    // Attribute IDs for iOS apps
    public static interface AppAttributeID{
        byte APP_ATTRIBUTE_ID_DISPLAY_NAME = 0;//Needs to be followed by a 2-bytes max length parameter
    }

    // UUIDs for ANCS
    public static interface Uuid{
        public static final String ANCS_PRIMARY_SERVICE_UUID = "7905F431-B5CE-4E99-A40F-4B1E122D00D0";
        public static final String ANCS_NOTIFICATION_SOURCE_UUID = "9FBF120D-6301-42D9-8C58-25E699A21DBD";
        public static final String ANCS_CONTROL_POINT_UUID = "69D1D8F3-45E1-49A8-9821-9BBDFDAAD9D9";
        public static final String ANCS_DATA_SOURCE_UUID = "22EAC6E9-24D6-4BB5-BE44-B36ACE7C7BFB";
    }

    public static interface ActionID{
        public static final byte ACTION_ID_POSITIVE = 0;
        public static final byte ACTION_ID_NEGATIVE = 1;
    }

    // Status/return Codes
    public static interface ErrorCode{
        public static final int UNKNOWN_COMMAND_ERROR_CODE = 0xA0;
        public static final int INVALID_COMMAND_ERROR_CODE = 0xA1;
        public static final int IVALID_PARAMETER_ERROR_CODE = 0xA2;
        public static final int ACTION_FAILED_ERROR_CODE = 0xA3;
    }

    // Default attributes to get
    private static final byte NOTIFICATION_ATTRIBUTE_LENGTH_LOW = (byte)0x00;
    private static final byte NOTIFICATION_ATTRIBUTE_LENGTH_HIGH = (byte)0x01;
    public static final byte[] NOTIFICATION_ATTRIBUTES_TO_GET =
            new byte[]{
                    NotificationAttributeID.NOTIFICATION_ATTRIBUTE_ID_APP_IDENTIFIER, //No need to include length parameter
                    NotificationAttributeID.NOTIFICATION_ATTRIBUTE_ID_TITLE,//Needs to be followed by a 2-bytes max length parameter
                    NOTIFICATION_ATTRIBUTE_LENGTH_LOW,
                    NOTIFICATION_ATTRIBUTE_LENGTH_HIGH,
                    NotificationAttributeID.NOTIFICATION_ATTRIBUTE_ID_SUB_TITLE,//Needs to be followed by a 2-bytes max length parameter
                    NOTIFICATION_ATTRIBUTE_LENGTH_LOW,
                    NOTIFICATION_ATTRIBUTE_LENGTH_HIGH,
                    NotificationAttributeID.NOTIFICATION_ATTRIBUTE_ID_MESSAGE,//Needs to be followed by a 2-bytes max length parameter
                    NOTIFICATION_ATTRIBUTE_LENGTH_LOW,
                    NOTIFICATION_ATTRIBUTE_LENGTH_HIGH,
                    NotificationAttributeID.NOTIFICATION_ATTRIBUTE_ID_MESSAGE_SIZE, //No need to include length parameter.
                    NotificationAttributeID.NOTIFICATION_ATTRIBUTE_ID_DATE, //No need to include length parameter
                    NotificationAttributeID.NOTIFICATION_ATTRIBUTE_ID_POSITIVE_ACTION_LABEL, //No need to include length parameter
                    NotificationAttributeID.NOTIFICATION_ATTRIBUTE_ID_NEGATIVE_ACTION_LABEL //No need to include length parameter
            };


}
