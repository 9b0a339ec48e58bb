package com.valrelio.devices.ancs;

public interface NotificationPublisher {

    void update(AncsNotification notification);

    void remove(int id);

    /** Notify the user or internal storage that we are not longer connected
     *  and is not possible to display any new notification or update/remove. */
    void clean();

}
