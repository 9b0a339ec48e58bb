package com.valrelio.sglib.diagnostic.digest;

/**
 * One shared instance, reached through instance().
 */
public class Digest {

    private static final Digest sInstance = new Digest();

    public static synchronized Digest instance() {
        return sInstance;
    }

    public void update(String service, String title, String description) {

    }
}
