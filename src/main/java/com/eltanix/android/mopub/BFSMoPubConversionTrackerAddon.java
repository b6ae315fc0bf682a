/*
 * Sends MoPub one app-open report from onCreate, through a new MoPubConversionTracker given the
 * activity, and logs before it; the other lifecycle hooks are empty and the addon registers as
 * type Other.
 */
package com.eltanix.android.mopub;

import android.app.Activity;

import com.eltanix.android.debug.BFSDebug;
import com.eltanix.android.engine.app.BFSActivityAddon;
import com.mopub.mobileads.MoPubConversionTracker;

/**
 * Reports the app open to MoPub's conversion tracker when the activity is created.
 */
public class BFSMoPubConversionTrackerAddon extends BFSActivityAddon {
    public static final String NAME = "BFSMoPubConversionTrackerAddon";

    public BFSMoPubConversionTrackerAddon(Activity activity) {
        super(activity);
    }

    public String getName() {
        return NAME;
    }

    public AddonType getType() {
        return AddonType.Other;
    }

    public void onCreate() {
        BFSDebug.i(BFSMoPubConstants.LOG_TAG, "BFSMoPubConversionTrackerAddon: Reporting app open");
        new MoPubConversionTracker().reportAppOpen(m_activity);
    }

    public void onStart() {}

    public void onStop() {}

    public void onPause() {}

    public void onResume() {}

    public void onDestroy() {}
}
