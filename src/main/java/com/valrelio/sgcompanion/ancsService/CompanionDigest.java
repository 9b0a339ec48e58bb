/*
 * Writes ANCS status text into the shared Digest under the category "ANCS Server", with separate
 * keys for the notification listener, the peripheral and the consumer, each passed to
 * Digest.instance().update.
 */
package com.valrelio.sgcompanion.ancsService;

import com.valrelio.sglib.diagnostic.digest.Digest;

/**
 * Digests for the companion service.
 */
public class CompanionDigest {

    public static class Ancs {
        private static final String CATEGORY = "ANCS Server";

        public static void updateNotification(String value) {
            Digest.instance().update(CATEGORY, "Notification", value);
        }

        public static void updatePeripheral(String value) {
            Digest.instance().update(CATEGORY, "Peripheral", value);
        }

        /** Only update from ANCS server. So package-private scope */
        static void updateClient(String value) {
            Digest.instance().update(CATEGORY, "Consumer", value);
        }
    }
}
