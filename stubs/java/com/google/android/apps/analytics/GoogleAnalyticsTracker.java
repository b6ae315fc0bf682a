// Stand-in for the Google Analytics tracker: queues page views and logs them on dispatch, sends nothing.
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

public class GoogleAnalyticsTracker {
    private static final String LOG_TAG = "GoogleAnalyticsTracker";

    private static final GoogleAnalyticsTracker s_instance = new GoogleAnalyticsTracker();

    /**
     * Page views wait only in this in-memory list, while the real tracker keeps its queue in a
     * local database.
     */
    private final ArrayList<String> m_pageViews = new ArrayList<String>();

    private GoogleAnalyticsTracker() {
    }

    public static GoogleAnalyticsTracker getInstance() {
        return s_instance;
    }

    public void startNewSession(String accountId, Context context) {
        Log.i(LOG_TAG, "startNewSession(" + accountId + ", " + context.getPackageName() + ")");
    }

    public void trackPageView(String page) {
        Log.i(LOG_TAG, "trackPageView(" + page + ")");
        m_pageViews.add(page);
    }

    public void dispatch() {
        Log.i(LOG_TAG, "dispatch(): " + m_pageViews);
        m_pageViews.clear();
    }

    public void stopSession() {
        Log.i(LOG_TAG, "stopSession()");
    }
}
