package com.priletec.ads;

import android.util.Log;

/**
 * Bridge that hands ad events and the advertising id on to the host engine; this app has no engine
 * of its own, so they go to the log.
 */
public class AdsCallbackCenter {
    private static final String TAG = "AdsCallbackCenter";

    public static void sendMessageToEngine(String event) {
        // The event is only logged here.
        Log.d(TAG, "event " + event);
    }

    public static void sendGoogleId(String gaid) {
        // The id is only logged here.
        Log.d(TAG, "google id " + gaid);
    }
}
