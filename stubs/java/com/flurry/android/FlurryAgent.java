// Stand-in for the Flurry analytics SDK: logs sessions and events, sends nothing.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
    private static final String LOG_TAG = "FlurryAgent";

    /**
     * The context is ignored here; the Flurry SDK uses it to track the session.
     */
    public static void onStartSession(Context context, String apiKey) {
        Log.i(LOG_TAG, "onStartSession(" + apiKey + ")");
    }

    public static void onEndSession(Context context) {
        Log.i(LOG_TAG, "onEndSession()");
    }

    public static void onEvent(String eventId) {
        Log.i(LOG_TAG, "onEvent(" + eventId + ")");
    }

    public static void onEvent(String eventId, Map<String, String> parameters) {
        Log.i(LOG_TAG, "onEvent(" + eventId + ", " + parameters + ")");
    }
}
