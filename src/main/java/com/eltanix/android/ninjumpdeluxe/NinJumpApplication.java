/*
 * Prepares process-wide state when the application starts. The static block loads the native audio
 * and game libraries, and onCreate initializes the third-party registry for the device class
 * before choosing an analytics provider from it. The activity queries this registry, so it must be
 * ready before the activity runs.
 */
package com.eltanix.android.ninjumpdeluxe;

import com.eltanix.android.analytics.BFSAnalytics;
import com.eltanix.android.analytics.BFSLogCatAnalyticsProvider;
import com.eltanix.android.engine.app.BFSEngineApplication;
import com.eltanix.android.engine.bridge.BFSThirdPartyRegistry;
import com.eltanix.android.engine.platform.BFSDeviceInfo;
import com.eltanix.android.flurry.BFSFlurryAnalyticsProvider;

public class NinJumpApplication extends BFSEngineApplication
{
    /** Tag for the application's log. */
    public static final String LOG_TAG = "njdx";
   
    // Load native libraries.
    static
    {
        System.loadLibrary("fmodex");
        System.loadLibrary("game");
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        
        // Tablets and phones read different sections of thirdparty.json, so every later registry
        // query depends on this choice.
        if( BFSDeviceInfo.isTabletDevice() )
        {
            BFSThirdPartyRegistry.initialize( "thirdparty.json", "android-tablet" );
        }
        else
        {
            BFSThirdPartyRegistry.initialize( "thirdparty.json", "android-phone" );
        }
            
        // Analytics
        String flurryAPIKey = BFSThirdPartyRegistry.getInstance().query("analytics.value", "flurry"); 
        // With no Flurry key, analytics events go to the log under LOG_TAG instead.
        if (flurryAPIKey != null && flurryAPIKey.length() > 0)
        {
            BFSAnalytics.setProvider(new BFSFlurryAnalyticsProvider(flurryAPIKey));
        }
        else
        {
            BFSAnalytics.setProvider(new BFSLogCatAnalyticsProvider(LOG_TAG));
        }
    }
}
