package com.valrelio.sync.synchronize;

/**
 * A marker class that is used as exception to signal that sync has been stopped normally
 */
public class StoppedSyncNotification extends Exception {
}
