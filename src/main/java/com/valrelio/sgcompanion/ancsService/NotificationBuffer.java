/*
 * Turns Android status-bar notifications into AncsNotification records, keeps them in a map keyed
 * by an id derived from each notification's key, and serves them back through the DataSource
 * lookups. The post and remove handlers both convert the notification first, then update the map,
 * and only then call the listener with the event type, category and flags. Importance comes from
 * the notification's channel on Android O and later when the channel can be found, and from the
 * notification's priority otherwise. The map is read and written only inside synchronized methods,
 * so lookups and updates from different threads never interleave.
 */
package com.valrelio.sgcompanion.ancsService;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.SparseArray;

import com.valrelio.devices.ancs.AncsNotification;
import com.valrelio.devices.ancs.enums.Category;
import com.valrelio.devices.ancs.enums.Event;
import com.valrelio.devices.ancs.enums.EventFlags;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import timber.log.Timber;

/**
 * This object stores notifications, which are provided on request through DataSource.
 */
public class NotificationBuffer implements DataSource {
    public interface Listener {
        void onNotification(int notificationUid, Event event, Category category, byte flags);
    }

    private static final String TAG = "NotificationBuffer";
    /**
     * Pattern yields a four-digit year, month, day, a literal T, then hours, minutes and seconds
     * with no separators, in the default time zone; it is a shared static instance used only from
     * toAncs.
     */
    private static final SimpleDateFormat FORMAT_UTS = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US);
    private final Listener mListener;
    /**
     * Keys are the hash codes of notification keys, so distinct keys whose hash codes are equal
     * share one entry.
     */
    private final SparseArray<AncsNotification> mNotifications = new SparseArray<>();
    private final NotificationManager mNotificationManager;

    NotificationBuffer(CompanionService listener) {
        mListener = listener;
        mNotificationManager = (NotificationManager) listener.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    synchronized public AncsNotification getNotification(int notificationUid) {
        return mNotifications.get(notificationUid);
    }

    @Override
    synchronized public AncsNotification[] getAllNotifications() {
        // The returned array is a new snapshot in ascending key order, and an empty buffer gives
        // an empty array.
        AncsNotification[] result = new AncsNotification[mNotifications.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = mNotifications.valueAt(i);
        }
        return result;
    }

    /**
     * Notification added handler, store notification and notify client device.
     */
    synchronized void onNotificationPosted(StatusBarNotification notification) {
        AncsNotification ancsNotification = toAncs(notification);
        if (null == ancsNotification) {
            Timber.tag(TAG).w("Posted notification which will be ignored");
            return;
        }
        Timber.tag(TAG).d("Posted ancs: %s", ancsNotification);
        CompanionDigest.Ancs.updateNotification("Posted: " + ancsNotification.message);
        int id = ancsNotification.id;
        // The event type is chosen before put, because after put the id would always be found and
        // every post would be reported as MODIFIED.
        Event eventType = mNotifications.indexOfKey(id) >= 0 ? Event.MODIFIED : Event.ADDED;
        mNotifications.put(id, ancsNotification);
        mListener.onNotification(id, eventType, ancsNotification.category, ancsNotification.flags);
    }

    /**
     * Notification removed handler, remove notification and pass id to client device.
     */
    synchronized void onNotificationRemoved(StatusBarNotification notification) {
        AncsNotification ancsNotification = toAncs(notification);
        if (null == ancsNotification) {
            Timber.tag(TAG).w("Removed notification which will be ignored");
            return;
        }
        Timber.tag(TAG).d("Removed ancs: %s", ancsNotification);
        CompanionDigest.Ancs.updateNotification("Removed: " + ancsNotification.message);
        mNotifications.remove(ancsNotification.id);
        // Flags are always 0 on removal whatever the stored flags were, and the listener is still
        // called when the id was not in the map, since remove of an absent key does nothing.
        mListener.onNotification(ancsNotification.id, Event.REMOVED, ancsNotification.category, (byte) 0);
    }

    private AncsNotification toAncs(StatusBarNotification statusBarNotification) {
        // Gmail notifications with id 0 are ignored.
        final String key = statusBarNotification.getKey();
        final int id = statusBarNotification.getId();
        Timber.tag(TAG).d("Android notification {id: %d, key: %s}", id, key);
        if (id == 0 && statusBarNotification.getPackageName().equals("com.google.android.gm"))
            return null;

        android.app.Notification notification = statusBarNotification.getNotification();
        AncsNotification ancs = new AncsNotification();
        // A null key gives id 0, so all such notifications share one entry.
        ancs.id = key == null ? 0 : key.hashCode();
        ancs.category = Category.getAndroid(notification.category);
        boolean importantEnough = isImportant(notification);
        Timber.tag(TAG).d("Notification id %s, important?: %s", ancs.id, importantEnough ? "yes" : "no");
        ancs.flags = importantEnough ? EventFlags.IMPORTANT : 0;

        long date = notification.when;
        // A when value below 1000 ms counts as unset and the post time is used instead; if that is
        // also below 1000, dateStr stays empty while date keeps the raw value.
        if (date < 1000) {
            date = statusBarNotification.getPostTime();
        }

        ancs.dateStr = (date < 1000) ? "" : FORMAT_UTS.format(new Date(date));
        ancs.date = date;

        Timber.tag(TAG).d("Notification %s,  category %s, date %d", notification, notification.category,
                notification.when);
        ancs.title = getNotificationAttribute(notification, android.app.Notification.EXTRA_TITLE);
        ancs.subtitle = getNotificationAttribute(notification, android.app.Notification.EXTRA_SUB_TEXT);

        // Message falls back to ticker text, then to the names of the people involved
        CharSequence messageCandidate = parseMessage(notification);
        // A null candidate, possible only below Android P, leaves message at its default.
        if (null != messageCandidate) {
            ancs.message = messageCandidate.toString();
        }

        // The package name and a fixed text are used only when both title and message are empty;
        // the subtitle is left as it is.
        if (TextUtils.isEmpty(ancs.title) && TextUtils.isEmpty(ancs.message)) {
            ancs.title = statusBarNotification.getPackageName();
            ancs.message = "No details.";
        }

        printExtras(notification.extras);
        return ancs;
    }

    // Channel importance is preferred over notification priority when a channel is available.
    private boolean isImportant(android.app.Notification notification) {
        // Below Android O there are no channels, so priority decides.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return isImportantByPriority(notification);

        String notificationChannelId = notification.getChannelId();
        // The channel is looked up by id through this service's NotificationManager; when none is
        // returned, priority decides instead.
        NotificationChannel notificationChannel = mNotificationManager.getNotificationChannel(notificationChannelId);
        Timber.tag(TAG).d("ChannelId %s, found channel: %s", notificationChannelId, notificationChannel == null ? "no" : "yes");

        if ( null == notificationChannel)
            return isImportantByPriority(notification);

        int importance = notificationChannel.getImportance();
        final int MIN_IMPORTANCE_FOR_NOTIFICATION = NotificationManager.IMPORTANCE_HIGH;
        Timber.tag(TAG).d("Channel importance %d, minimal importance %d", importance, MIN_IMPORTANCE_FOR_NOTIFICATION);
        // Only IMPORTANCE_HIGH and above count, so a channel at default importance is not marked
        // important.
        return importance >= MIN_IMPORTANCE_FOR_NOTIFICATION;
    }

    private boolean isImportantByPriority(android.app.Notification notification) {
        final int MIN_PRIORITY_FOR_NOTIFICATION = android.app.Notification.PRIORITY_HIGH;
        Timber.tag(TAG).d("Notification priority %d, minimal priority for importance %d", notification.priority, MIN_PRIORITY_FOR_NOTIFICATION);
        // PRIORITY_HIGH and PRIORITY_MAX count as important; PRIORITY_DEFAULT and lower do not.
        return notification.priority >= MIN_PRIORITY_FOR_NOTIFICATION;
    }

    private static String getNotificationAttribute(android.app.Notification notification, String field) {
        CharSequence s = notification.extras.getCharSequence(field);
        // A missing extra becomes an empty string, so the title and subtitle are never null.
        return s == null ? "" : s.toString();
    }

    private static CharSequence parseMessage(android.app.Notification notification) {
        // The message sources are tried in order: EXTRA_TEXT, then tickerText, then, on Android P
        // and later, the names in EXTRA_PEOPLE_LIST.
        CharSequence message = notification.extras.getCharSequence(android.app.Notification.EXTRA_TEXT);

        // Check for empty string
        if (TextUtils.isEmpty(message)) {
            message = notification.tickerText;
        }

        if (TextUtils.isEmpty(message) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            StringBuilder sb = new StringBuilder();
            boolean first = true;
            ArrayList<android.app.Person> people = notification.extras.getParcelableArrayList(android.app.Notification.EXTRA_PEOPLE_LIST);
            if (null != people) {
                for (android.app.Person p : people) {
                    // People with a null name are skipped, and the comma goes only between
                    // appended names, so names A, null, B give "A, B". No list, or only null
                    // names, gives an empty string, not null.
                    if (p.getName() == null) continue;
                    if (!first) sb.append(", ");
                    first = false;
                    sb.append(p.getName());
                }
            }
            message = sb.toString();
        }
        return message;
    }

    private static void printExtras(Bundle bundle) {
        for (String key : bundle.keySet()) {
            Timber.tag(TAG).d("Notif extra %s=%s", key, bundle.get(key));
        }
    }
}
