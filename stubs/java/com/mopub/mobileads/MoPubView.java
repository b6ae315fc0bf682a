// Stand-in for the MoPub SDK's banner view: a solid "Ad" placeholder, no network; loads succeed when an ad unit id is set.
package com.mopub.mobileads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

/**
 * This stub extends TextView so that it can draw its placeholder text, whereas the MoPub SDK's
 * banner is a FrameLayout that holds the loaded ad's view.
 */
public class MoPubView extends TextView {
    public interface BannerAdListener {
        void onBannerLoaded(MoPubView banner);
        void onBannerFailed(MoPubView banner, String error);
    }

    private static final String LOG_TAG = "MoPubView";

    private final Handler m_handler = new Handler(Looper.getMainLooper());
    private final Runnable m_refresh = new Runnable() {
        public void run() {
            loadAd();
        }
    };
    private String m_adUnitId = null;
    private BannerAdListener m_listener = null;
    private boolean m_autorefresh = true;
    private int m_refreshSeconds = 60;
    private boolean m_loaded = false;
    private boolean m_destroyed = false;

    public MoPubView(Context context) {
        super(context);
        setBackgroundColor(Color.DKGRAY);
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        setText("Ad");
    }

    public void setAdUnitId(String adUnitId) {
        Log.i(LOG_TAG, "setAdUnitId(" + adUnitId + ")");
        m_adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return m_adUnitId;
    }

    public void setTesting(boolean testing) {
        Log.i(LOG_TAG, "setTesting(" + testing + ")");
    }

    public void setBannerAdListener(BannerAdListener listener) {
        m_listener = listener;
    }

    public void setRefreshInterval(int seconds) {
        Log.i(LOG_TAG, "setRefreshInterval(" + seconds + ")");
        m_refreshSeconds = seconds;
        m_handler.removeCallbacks(m_refresh);
        if (m_loaded) {
            scheduleRefresh();
        }
    }

    public void setAutorefreshEnabled(boolean enabled) {
        Log.i(LOG_TAG, "setAutorefreshEnabled(" + m_adUnitId + ", " + enabled + ")");
        m_autorefresh = enabled;
        m_handler.removeCallbacks(m_refresh);
        if (m_loaded) {
            scheduleRefresh();
        }
    }

    public boolean getAutorefreshEnabled() {
        return m_autorefresh;
    }

    /** The answer arrives on the main thread after this returns. */
    public void loadAd() {
        Log.i(LOG_TAG, "loadAd(" + m_adUnitId + ")");
        m_handler.removeCallbacks(m_refresh);
        final boolean hasId = m_adUnitId != null && m_adUnitId.length() > 0;
        m_handler.post(new Runnable() {
            public void run() {
                m_loaded = hasId;
                if (hasId) {
                    scheduleRefresh();
                }
                if (m_listener == null) {
                    return;
                }
                if (hasId) {
                    m_listener.onBannerLoaded(MoPubView.this);
                } else {
                    m_listener.onBannerFailed(MoPubView.this, "no ad unit id");
                }
            }
        });
    }

    public void destroy() {
        Log.i(LOG_TAG, "destroy(" + m_adUnitId + ")");
        m_destroyed = true;
        m_listener = null;
        m_handler.removeCallbacksAndMessages(null);
    }

    private void scheduleRefresh() {
        if (m_autorefresh && m_refreshSeconds > 0 && !m_destroyed) {
            m_handler.postDelayed(m_refresh, m_refreshSeconds * 1000L);
        }
    }
}
