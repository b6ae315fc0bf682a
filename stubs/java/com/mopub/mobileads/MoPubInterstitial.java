// Stand-in for the MoPub SDK's interstitial: no fill, every load reports failure; show() displays nothing.
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;

public class MoPubInterstitial {
    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);
        void onInterstitialFailed(MoPubInterstitial interstitial, String error);
        void onInterstitialShown(MoPubInterstitial interstitial);
        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }

    private static final String LOG_TAG = "MoPubInterstitial";
    // Live (not destroyed) interstitials, so a test can play the network for one of them.
    private static final ArrayList<MoPubInterstitial> s_live = new ArrayList<MoPubInterstitial>();

    private final Handler m_handler = new Handler(Looper.getMainLooper());
    private final String m_adUnitId;
    private InterstitialAdListener m_listener = null;

    public MoPubInterstitial(Activity activity, String adUnitId) {
        Log.i(LOG_TAG, "MoPubInterstitial(" + adUnitId + ")");
        m_adUnitId = adUnitId;
        s_live.add(this);
    }

    /** The most recent live interstitial with this ad unit id, or null. */
    public static MoPubInterstitial findByAdUnitId(String adUnitId) {
        for (int i = s_live.size() - 1; i >= 0; --i) {
            MoPubInterstitial interstitial = s_live.get(i);
            if (adUnitId == null ? interstitial.m_adUnitId == null : adUnitId.equals(interstitial.m_adUnitId)) {
                return interstitial;
            }
        }
        return null;
    }

    public String getAdUnitId() {
        return m_adUnitId;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        m_listener = listener;
    }

    public InterstitialAdListener getInterstitialAdListener() {
        return m_listener;
    }

    /** The failure arrives on the main thread after this returns. */
    public void load() {
        Log.i(LOG_TAG, "load(" + m_adUnitId + ")");
        m_handler.post(new Runnable() {
            public void run() {
                if (m_listener != null) {
                    m_listener.onInterstitialFailed(MoPubInterstitial.this, "no fill");
                }
            }
        });
    }

    public void show() {
        Log.i(LOG_TAG, "show(" + m_adUnitId + ")");
    }

    public void destroy() {
        Log.i(LOG_TAG, "destroy(" + m_adUnitId + ")");
        m_handler.removeCallbacksAndMessages(null);
        m_listener = null;
        s_live.remove(this);
    }
}
