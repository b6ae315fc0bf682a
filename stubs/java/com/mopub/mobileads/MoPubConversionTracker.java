// Stand-in for the MoPub SDK's install conversion tracker: logs the report, sends nothing.
package com.mopub.mobileads;

import android.content.Context;
import android.util.Log;

public class MoPubConversionTracker {
    public void reportAppOpen(Context context) {
        Log.i("MoPubConversionTracker", "reportAppOpen(" + context.getPackageName() + ")");
    }
}
