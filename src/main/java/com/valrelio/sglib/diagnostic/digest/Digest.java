/*
 * Process-wide singleton that stores one description string per (service, title) pair; each update
 * replaces the previous value for that pair.
 */
package com.valrelio.sglib.diagnostic.digest;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Digest {

    private static final Digest sInstance = new Digest();

    private final Map<List<String>, String> mDescriptions = new HashMap<>();

    public static synchronized Digest instance() {
        return sInstance;
    }

    public synchronized void update(String service, String title, String description) {
        // List keys compare element by element, so a freshly built list with the same two strings
        // finds the entry; get returns null for a pair that was never updated.
        mDescriptions.put(Arrays.asList(service, title), description);
    }

    public synchronized String get(String service, String title) {
        return mDescriptions.get(Arrays.asList(service, title));
    }
}
