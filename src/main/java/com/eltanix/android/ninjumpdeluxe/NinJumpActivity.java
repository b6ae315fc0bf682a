/*
 * Sets up the game's main activity by attaching addons in two stages: onCreate registers audio,
 * conversion tracking, optional analytics, the ad-buyout addon and, unless ads are disabled, an
 * interstitial addon with an optional startup ad. onGameReady later adds email, social sharing,
 * in-app billing chosen by storefront, banner ads and a gameplay interstitial. Keys and ad ids
 * come from BFSThirdPartyRegistry queries, so the registry that NinJumpApplication initializes
 * must be ready before either stage runs. Whether any ad addon is set up depends on the ad-buyout
 * addon, so it is registered before the first ads check. onGameReady guards its registrations with
 * lookups by addon name or ad tag.
 */
package com.eltanix.android.ninjumpdeluxe;

import android.os.Bundle;

import com.eltanix.android.amazoniap.BFSAmazonIAPActivityAddon;
import com.eltanix.android.androidiab.BFSAndroidIABActivityAddon;
import com.eltanix.android.debug.BFSDebug;
import com.eltanix.android.email.BFSEmailActivityAddon;
import com.eltanix.android.engine.app.BFSActivityAddon;
import com.eltanix.android.engine.app.BFSEngine;
import com.eltanix.android.engine.app.BFSRuntimeStore;
import com.eltanix.android.engine.app.activity.BFSAdSupportedActivity;
import com.eltanix.android.engine.app.addons.BFSAdBuyoutActivityAddon;
import com.eltanix.android.engine.app.addons.BFSBannerAdActivityAddon;
import com.eltanix.android.engine.app.addons.BFSInterstitialAdActivityAddon;
import com.eltanix.android.engine.bridge.BFSThirdPartyRegistry;
import com.eltanix.android.facebook.BFSFacebookAddon;
import com.eltanix.android.fmod.BFSFMODAddon;
import com.eltanix.android.googleanalytics.BFSGoogleAnalyticsActivityAddon;
import com.eltanix.android.mopub.BFSMoPubBannerAdAddon;
import com.eltanix.android.mopub.BFSMoPubConversionTrackerAddon;
import com.eltanix.android.mopub.BFSMoPubInterstitialAdAddon;
import com.eltanix.android.twitter.BFSTwitterAddon;

import java.util.HashMap;

/**
 * Answers the base activity's questions about splash, depth buffer and GL version through
 * overrides, and makes all addon choices in onCreate and onGameReady.
 */
public class NinJumpActivity extends BFSAdSupportedActivity
{
    /*************************************************************************
     * BFSAdSupportedActivity Implementation (REQUIRED)
     *************************************************************************/
  
    /**
     * Called when the game begins to load initially to allow for the load
     * of a splash screen or an interstitial ad.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        BFSDebug.i(NinJumpApplication.LOG_TAG, "NinJumpActivity.onCreate()");
        super.onCreate(savedInstanceState);

        // The audio addon is registered unconditionally; the native library it relies on is loaded
        // by the static block in NinJumpApplication.
        registerAddon(new BFSFMODAddon(this));
        
        registerAddon(new BFSMoPubConversionTrackerAddon(this));
        
        // The analytics account id is read from the registry entry for the google analytics value.
        String googleAnalyticsAccountId = BFSThirdPartyRegistry.getInstance().query("analytics.value", "google");
        // Both null and the empty string count as unset, and either one skips the analytics addon
        // entirely.
        if (googleAnalyticsAccountId != null && googleAnalyticsAccountId.length() > 0)
        {
            registerAddon(new BFSGoogleAnalyticsActivityAddon(this, googleAnalyticsAccountId));
        }
        
        //=================================
        // Ad Withdrawl
        //=================================
        registerAddon(new BFSAdBuyoutActivityAddon(this));
        
        // areAdsDisabled asks the ad-buyout addon registered just above and returns false when
        // that addon is missing, so the registration has to stay ahead of this check.
        if (!areAdsDisabled())
        {
            // The interstitial addon is created whenever ads are enabled, even without a startup
            // key, because onGameReady later finds it by type to add the gameplay interstitial;
            // when ads are disabled here no interstitial addon exists and that later step is
            // skipped.
            BFSMoPubInterstitialAdAddon interstitialAddon = new BFSMoPubInterstitialAdAddon(this, true);
            registerAddon(interstitialAddon);
    
            //=================================
            // Interstitial Ad (optional)
            //=================================
            NinJumpApplication app = (NinJumpApplication) BFSRuntimeStore.getMainApplicationInstance();
            // The key is looked up under the build's ad-provider parameter and the
            // startup_interstitial tag; the trailing marker only tells string-externalization
            // tooling to ignore the literal.
            String adkey = BFSThirdPartyRegistry.getInstance().query("advertisement.value", app.getBuildConfigurationParameter("ad-provider"), "startup_interstitial"); //$NON-NLS-1$
            // A null or empty key leaves the addon registered but with no startup ad.
            if (adkey != null && adkey.length() > 0)
            {
                // The tag binds the key to the startup interstitial type; prepareAdWithTag is
                // called right after, while the game is still loading.
                interstitialAddon.registerAd("startup_interstitial", adkey, BFSInterstitialAdActivityAddon.InterstitialType.StartupInterstitial );
                interstitialAddon.prepareAdWithTag("startup_interstitial");
            }
        }
    }
    
    @Override
    protected int[] getSplashScreenResources() 
    {
        // A single drawable makes up the whole splash sequence.
        return new int[] { R.drawable.bfs };
    }
  
    @Override
    protected int getSplashScreenDelayInMillis()
    {
        // The splash stays on screen for 3000 ms, that is three seconds.
        return 3000;
    }
  
    @Override
    protected boolean useDepthBuffer()
    {
        // Requests a depth buffer for the game's GL surface.
        return true;
    }

    @Override
    protected boolean useOpenGLESv2()
    {
        // Returning false declines OpenGL ES 2.
        return false;
    }
    
    @Override
    public void onWindowFocusChanged( boolean hasFocus )
    {
        super.onWindowFocusChanged( hasFocus );
        
        // Focus changes before the game has started are not forwarded, and a null engine is
        // checked separately.
        if ( isGameStarted() )
        {
            BFSEngine eng = BFSRuntimeStore.getEngineInstance();
            if ( eng != null )
            {
                // The focus flag reaches the engine as the text true or false, with an empty third
                // argument.
                eng.platformEvent( "window_focus_changed", Boolean.toString( hasFocus ), "" );
            }
        }
    }
    
    @Override
    public void onGameReady()
    {
        super.onGameReady();
        
        NinJumpApplication app = (NinJumpApplication) BFSRuntimeStore.getMainApplicationInstance();
        
        // Each registration below first looks for an addon under a name, so a repeated call to
        // onGameReady does not add a second addon found under that name.
        if (getAddonByName("BFSEmailApplicationAddon") == null)
        {
            registerAddon( new BFSEmailActivityAddon(this) );
        }

        
        if (getAddonByName("BFSFacebookAddon") == null)
        {
            String facebookAppId = BFSThirdPartyRegistry.getInstance().query("social.value", "facebook");       
            BFSFacebookAddon facebookAddon = new BFSFacebookAddon(this, facebookAppId);
            registerAddon(facebookAddon);
        }
        
        //======================================================================
        // Twitter
        //======================================================================
        if (getAddonByName("BFSTwitterAddon") == null)
        {
            // The consumer key and secret come from the same twitter entry; the secret is read
            // with the extra consumer_secret argument.
            String consumerKey = BFSThirdPartyRegistry.getInstance().query("social.value", "twitter");
            String consumerSecret = BFSThirdPartyRegistry.getInstance().query("social.value", "twitter", "consumer_secret");
            BFSTwitterAddon twitterAddon = new BFSTwitterAddon(this, consumerKey, consumerSecret);
            registerAddon(twitterAddon);
        }
        
        // A target-storefront of amazon selects the Amazon billing addon; any other value falls
        // through to the Android in-app billing addon below.
        if (app.checkBuildConfigurationParameter("target-storefront", "amazon"))
        {
            //======================================================================
            // In-App Billing
            //======================================================================
            if (getAddonByName("AmazonIAPActivityAddon") == null)
            {
                // queryAll returns every product id in the standard group, and they are registered
                // with the addon before the addon itself is registered.
                String[] appProductIdArray = BFSThirdPartyRegistry.getInstance().queryAll("products.value", "standard");
                // The package name of the main application class serves as the billing app id.
                String appId = BFSRuntimeStore.getMainApplicationInstance().getClass().getPackage().getName();
                
                BFSAmazonIAPActivityAddon billingAddon = new BFSAmazonIAPActivityAddon(this, appId);
                billingAddon.registerProductIds(appProductIdArray);
                registerAddon(billingAddon);
            }
        }
        else
        {
            //======================================================================
            // In-App Billing
            //======================================================================
            if (getAddonByName("BFSAndroidIABActivityAddon") == null)
            {
                String iabPublicKey = BFSThirdPartyRegistry.getInstance().query("platform.value", "iab_public_key");
                // Without a public key the Android billing addon is not created at all, so no
                // products are registered.
                if (iabPublicKey != null && iabPublicKey.length() > 0)
                { 
                    String[] appProductIdArray = BFSThirdPartyRegistry.getInstance().queryAll("products.value", "standard");
                    // Maps product id to price: products.name lists the keys, and each key reads
                    // its id and its price. For example, a key k with id p and price 0.99 yields p
                    // -> 0.99; two keys sharing an id keep only the price read last.
                    HashMap<String, String> productPriceMap = new HashMap<String, String>();
                    
                    String[] appProductKeys = BFSThirdPartyRegistry.getInstance().queryAll("products.name", "standard");
                    for (String key : appProductKeys)
                    {
                        String productId = BFSThirdPartyRegistry.getInstance().query("products.value", "standard", key);
                        String productPrice = BFSThirdPartyRegistry.getInstance().query("product_prices.value", "standard", key);
                        productPriceMap.put(productId, productPrice);
                    }
                    String appId = BFSRuntimeStore.getMainApplicationInstance().getClass().getPackage().getName();
                    
                    // NinJumpBillingService is the same service class that NinJumpBillingReceiver
                    // returns.
                    BFSAndroidIABActivityAddon billingAddon = new BFSAndroidIABActivityAddon(this, appId, iabPublicKey, NinJumpBillingService.class);
                    billingAddon.registerProductIds(appProductIdArray);
                    billingAddon.registerProductPrices(productPriceMap);
                    registerAddon(billingAddon);
                }
            }
        }
        
        // The buyout state is read again at this point, so the current value decides whether
        // banner and gameplay ads are set up.
        if (!areAdsDisabled())
        {
            //=================================
            // Standard ads
            //=================================
            if (getAddonByName("BFSMoPubBannerAdAddon") == null)
            {
                // The banner addon is built on the activity's main layout.
                BFSMoPubBannerAdAddon bannerAddon = new BFSMoPubBannerAdAddon(this, getMainLayout(), false);
                registerAddon(bannerAddon);
                
                String adkey = BFSThirdPartyRegistry.getInstance().query("advertisement.value", app.getBuildConfigurationParameter("ad-provider"), "main_menu"); //$NON-NLS-1$
                if (adkey != null && adkey.length() > 0)
                {
                    // The main_menu banner is registered at the bottom, then prepared and shown at
                    // once.
                    bannerAddon.registerAd("main_menu", adkey, BFSBannerAdActivityAddon.BannerPosition.BannerPositionBottom );
                    bannerAddon.prepareAdWithTag("main_menu");
                    bannerAddon.showAdWithTag("main_menu");
                }
                
                adkey = BFSThirdPartyRegistry.getInstance().query("advertisement.value", app.getBuildConfigurationParameter("ad-provider"), "gameplay"); //$NON-NLS-1$
                if (adkey != null && adkey.length() > 0)
                {
                    // The gameplay banner sits at the top and is only prepared here; nothing in
                    // this method shows it.
                    bannerAddon.registerAd("gameplay", adkey, BFSBannerAdActivityAddon.BannerPosition.BannerPositionTop );
                    bannerAddon.prepareAdWithTag("gameplay");
                }
            }
            
            // The addon is found by its interstitial type and cast to the class registered in
            // onCreate. It is null when ads were disabled at that time, and the tag check keeps
            // the gameplay ad from being registered twice.
            BFSMoPubInterstitialAdAddon interstitialAddon = (BFSMoPubInterstitialAdAddon) getFirstAddonWithType(BFSActivityAddon.AddonType.InterstitialAds);
            if (interstitialAddon != null && !interstitialAddon.isAdRegisteredWithTag("gameplay_interstitial"))
            {
                String adkey = BFSThirdPartyRegistry.getInstance().query("advertisement.value", app.getBuildConfigurationParameter("ad-provider"), "gameplay_interstitial"); //$NON-NLS-1$
                interstitialAddon.registerAd("gameplay_interstitial", adkey, BFSInterstitialAdActivityAddon.InterstitialType.GameplayInterstitial );
                interstitialAddon.prepareAdWithTag("gameplay_interstitial");
            }
        }
    }

    @Override
    public boolean areAdsDisabled()
    {
        // Without a registered ad-buyout addon, ads count as enabled; otherwise that addon's own
        // flag decides.
        BFSAdBuyoutActivityAddon addon = (BFSAdBuyoutActivityAddon) getAddonByName("BFSAdBuyoutActivityAddon");
        return (addon != null) ? addon.areAdsDisabled() : false;
    }
}
