package com.valrelio.sgcompanion.ancsService;

import com.valrelio.devices.ancs.AncsNotification;

/**
 * The data source regarding the notifications
 */
public interface DataSource {
    /**
     * Used to replay details when the consumer subscribes to data.
     */
    AncsNotification[] getAllNotifications();

    /**
     * May return null for an unknown uid. The server then sends nothing.
     */
    AncsNotification getNotification(int uid);
}
