/*
 * Keeps one MoPub interstitial per tag. Each is paired with an Interstitial object that listens to
 * its callbacks and tracks loading, loaded and showing flags. prepareAdWithTag starts a load, and
 * showAdWithTag shows only a loaded ad and reports the outcome through the fire methods; the
 * network callbacks then move the flags on. With precaching on, a dismissed ad loads again at
 * once, and a failed load is retried after a delay through a main-looper Handler, each
 * Interstitial being its own Runnable.
 */
package com.eltanix.android.mopub;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.eltanix.android.debug.BFSDebug;
import com.eltanix.android.engine.app.addons.BFSInterstitialAdActivityAddon;
import com.mopub.mobileads.MoPubInterstitial;

import java.util.HashMap;

/**
 * MoPub interstitials, one per tag. Every showAdWithTag call is answered with "will show" (then
 * "did show") or "will not show".
 */
public class BFSMoPubInterstitialAdAddon extends BFSInterstitialAdActivityAddon {
    public static final String NAME = "BFSMoPubInterstitialAdAddon";

    // Wait before loading again after a failure, so a network without fill is not asked in a loop
    private static final long RELOAD_AFTER_FAILURE_MILLIS = 60000;

    private boolean m_precaching;
    private HashMap<String, Interstitial> m_interstitials = new HashMap<String, Interstitial>();
    private Handler m_handler = new Handler(Looper.getMainLooper());

    /**
     * A tag's interstitial and the listener for its network callbacks. Run as a Runnable it loads.
     */
    private class Interstitial implements MoPubInterstitial.InterstitialAdListener, Runnable {
        String m_tag;
        InterstitialType m_type;
        MoPubInterstitial m_interstitial;
        boolean m_loading = false;
        /**
         * True from onInterstitialLoaded until the ad is shown, dismissed or fails; showAdWithTag
         * shows the ad only while this is set.
         */
        boolean m_loaded = false;
        // Between "will show" and the network's answer
        boolean m_showing = false;

        public void run() {
            load(this);
        }

        public void onInterstitialLoaded(MoPubInterstitial interstitial) {
            BFSDebug.i(BFSMoPubConstants.LOG_TAG, "BFSMoPubInterstitialAdAddon: Loaded " + m_tag + " (" + m_type + ")");
            m_loading = false;
            m_loaded = true;
        }

        public void onInterstitialFailed(MoPubInterstitial interstitial, String error) {
            BFSDebug.w(BFSMoPubConstants.LOG_TAG, "BFSMoPubInterstitialAdAddon: Failed " + m_tag + " (" + error + ")");
            m_loading = false;
            m_loaded = false;
            // A failure while a show was promised becomes "will not show", so the caller still
            // gets an answer.
            if (m_showing) {
                m_showing = false;
                fireAdWillNotShow(m_tag);
            }
            if (m_precaching) {
                // Example: with precaching on, a load that fails at time t loads again at t plus
                // 60 seconds.
                m_handler.postDelayed(this, RELOAD_AFTER_FAILURE_MILLIS);
            }
        }

        public void onInterstitialShown(MoPubInterstitial interstitial) {
            BFSDebug.i(BFSMoPubConstants.LOG_TAG, "BFSMoPubInterstitialAdAddon: Shown " + m_tag);
            m_showing = false;
            m_loaded = false;
            // m_loaded was cleared above, so a shown ad must be loaded again before the next show.
            fireAdDidShow(m_tag);
        }

        public void onInterstitialDismissed(MoPubInterstitial interstitial) {
            BFSDebug.i(BFSMoPubConstants.LOG_TAG, "BFSMoPubInterstitialAdAddon: Dismissed " + m_tag);
            m_showing = false;
            m_loaded = false;
            // Without precaching, the next load waits for prepareAdWithTag.
            if (m_precaching) {
                load(this);
            }
        }
    }

    public BFSMoPubInterstitialAdAddon(Activity activity, boolean precaching) {
        super(activity);
        m_precaching = precaching;
    }

    public String getName() {
        return NAME;
    }

    public void onCreate() {}

    public void onStart() {}

    public void onStop() {}

    public void onPause() {}

    public void onResume() {}

    public void onDestroy() {
        m_handler.removeCallbacksAndMessages(null);
        for (Interstitial ad : m_interstitials.values()) {
            ad.m_interstitial.destroy();
        }
        m_interstitials.clear();
    }

    public boolean isPrecachingEnabled() {
        return m_precaching;
    }

    public boolean isAdWithTagPrecached(String adTag) {
        Interstitial ad = m_interstitials.get(adTag);
        // False for an unknown tag as well as for one not yet loaded.
        return ad != null && ad.m_loaded;
    }

    public boolean isAdRegisteredWithTag(String adTag) {
        return m_interstitials.containsKey(adTag);
    }

    public void registerAd(String adTag, String sdkId, InterstitialType type) {
        BFSDebug.i(BFSMoPubConstants.LOG_TAG, "BFSMoPubInterstitialAdAddon.registerAd(" + adTag + ", " + sdkId + ", " + type + ")");
        Interstitial old = m_interstitials.get(adTag);
        // Re-registering a tag cancels the old ad's pending retry and destroys it before the new
        // one replaces it in the map.
        if (old != null) {
            m_handler.removeCallbacks(old);
            old.m_interstitial.destroy();
        }

        Interstitial ad = new Interstitial();
        ad.m_tag = adTag;
        ad.m_type = type;
        ad.m_interstitial = new MoPubInterstitial(m_activity, sdkId);
        ad.m_interstitial.setInterstitialAdListener(ad);
        m_interstitials.put(adTag, ad);
    }

    public void prepareAdWithTag(String adTag) {
        Interstitial ad = m_interstitials.get(adTag);
        if (ad == null) {
            BFSDebug.w(BFSMoPubConstants.LOG_TAG, "BFSMoPubInterstitialAdAddon: No ad registered with tag " + adTag);
        } else if (!ad.m_loaded && !ad.m_loading) {
            load(ad);
        }
    }

    public boolean showAdWithTag(String adTag) {
        Interstitial ad = m_interstitials.get(adTag);
        if (ad == null || !ad.m_loaded) {
            BFSDebug.i(BFSMoPubConstants.LOG_TAG, "BFSMoPubInterstitialAdAddon: Not loaded, will not show " + adTag);
            fireAdWillNotShow(adTag);
            return false;
        }

        // Set before show, so a failure callback can answer "will not show" for this request.
        ad.m_showing = true;
        fireAdWillShow(adTag);
        ad.m_interstitial.show();
        return true;
    }

    private void load(Interstitial ad) {
        // Cancels any scheduled retry, so a manual load and a delayed one do not both run.
        m_handler.removeCallbacks(ad);
        ad.m_loading = true;
        ad.m_interstitial.load();
    }
}
