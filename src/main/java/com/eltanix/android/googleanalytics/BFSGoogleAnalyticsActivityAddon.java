package com.eltanix.android.googleanalytics;

import android.app.Activity;

import com.eltanix.android.engine.app.BFSActivityAddon;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

/**
 * A Google Analytics tracking session that follows the activity: started with a page view for
 * the activity when it starts, dispatched and stopped when it stops.
 */
public class BFSGoogleAnalyticsActivityAddon extends BFSActivityAddon {
    public static final String NAME = "BFSGoogleAnalyticsActivityAddon";

    private String m_accountId;
    private GoogleAnalyticsTracker m_tracker = GoogleAnalyticsTracker.getInstance();

    public BFSGoogleAnalyticsActivityAddon(Activity activity, String accountId) {
        super(activity);
        m_accountId = accountId;
    }

    public String getName() {
        return NAME;
    }

    public AddonType getType() {
        return AddonType.Other;
    }

    public void onCreate() {}

    public void onStart() {
        m_tracker.startNewSession(m_accountId, m_activity);
        m_tracker.trackPageView("/" + m_activity.getClass().getSimpleName());
    }

    public void onStop() {
        m_tracker.dispatch();
        m_tracker.stopSession();
    }

    public void onPause() {}

    public void onResume() {}

    public void onDestroy() {}
}
