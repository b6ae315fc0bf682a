/*
 * Manages MoPub banner views, keyed by tag, inside a RelativeLayout that the activity supplies.
 * registerAd creates a hidden view for each tag and replaces any earlier one. The prepare, show
 * and hide calls look a banner up by tag and change its load state or visibility. A main-looper
 * Handler runs delayed shows, because each Banner is itself the Runnable. Auto-refresh follows
 * both the activity's pause and resume and a per-banner paused flag, and onDestroy removes every
 * view and empties the map.
 */
package com.eltanix.android.mopub;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import com.eltanix.android.debug.BFSDebug;
import com.eltanix.android.engine.app.addons.BFSBannerAdActivityAddon;
import com.mopub.mobileads.MoPubView;

import java.util.HashMap;

/**
 * MoPub banners, one view per tag, placed at the top or bottom of the given layout and hidden
 * until shown.
 */
public class BFSMoPubBannerAdAddon extends BFSBannerAdActivityAddon implements MoPubView.BannerAdListener {
    public static final String NAME = "BFSMoPubBannerAdAddon";

    /**
     * Standard banner height in density-independent pixels, converted to pixels in registerAd.
     */
    private static final int BANNER_HEIGHT_DIP = 50;

    private RelativeLayout m_layout;
    // True asks the network for test ads
    private boolean m_testing;
    // Seconds between refreshes, 0 leaves the network's default
    private int m_refreshRate = 0;
    /**
     * Keyed by the caller's tag; there is at most one banner per tag, because registerAd replaces
     * an existing one.
     */
    private HashMap<String, Banner> m_banners = new HashMap<String, Banner>();
    /**
     * Bound to the main looper, so a delayed show runs on the main thread.
     */
    private Handler m_handler = new Handler(Looper.getMainLooper());

    /**
     * A tag's banner. Run as a Runnable it is the delayed show.
     */
    private class Banner implements Runnable {
        MoPubView m_view;
        /**
         * Set on the first load, so show() loads only a banner that was never prepared.
         */
        boolean m_loadRequested = false;
        /**
         * Set by pauseAdWithTag; onResume keeps such a banner's refresh off.
         */
        boolean m_paused = false;

        public void run() {
            show(this);
        }
    }

    public BFSMoPubBannerAdAddon(Activity activity, RelativeLayout layout, boolean testing) {
        super(activity);
        m_layout = layout;
        m_testing = testing;
    }

    public String getName() {
        return NAME;
    }

    public void onCreate() {}

    public void onStart() {}

    public void onStop() {}

    public void onPause() {
        for (Banner banner : m_banners.values()) {
            banner.m_view.setAutorefreshEnabled(false);
        }
    }

    public void onResume() {
        for (Banner banner : m_banners.values()) {
            // A banner paused by tag stays without auto-refresh after the activity resumes; the
            // others get it back.
            banner.m_view.setAutorefreshEnabled(!banner.m_paused);
        }
    }

    public void onDestroy() {
        // Pending delayed shows are dropped first, so none runs against a destroyed view.
        m_handler.removeCallbacksAndMessages(null);
        for (Banner banner : m_banners.values()) {
            m_layout.removeView(banner.m_view);
            banner.m_view.destroy();
        }
        m_banners.clear();
    }

    public boolean isAdRegisteredWithTag(String tag) {
        return m_banners.containsKey(tag);
    }

    public void setRefreshRate(int seconds) {
        m_refreshRate = seconds;
        for (Banner banner : m_banners.values()) {
            // Applies to existing banners at once; banners registered later get the stored rate in
            // registerAd.
            banner.m_view.setRefreshInterval(seconds);
        }
    }

    public void registerAd(String tag, String publisherId, BannerPosition position) {
        BFSDebug.i(BFSMoPubConstants.LOG_TAG, "BFSMoPubBannerAdAddon.registerAd(" + tag + ", " + publisherId + ", " + position + ")");
        Banner old = m_banners.get(tag);
        // Re-registering a tag cancels the old banner's pending show, then removes and destroys
        // its view before the new one takes its place.
        if (old != null) {
            m_handler.removeCallbacks(old);
            m_layout.removeView(old.m_view);
            old.m_view.destroy();
        }

        Banner banner = new Banner();
        banner.m_view = new MoPubView(m_activity);
        banner.m_view.setAdUnitId(publisherId);
        banner.m_view.setTesting(m_testing);
        banner.m_view.setBannerAdListener(this);
        // A rate of 0 or less leaves the view's own interval.
        if (m_refreshRate > 0) {
            banner.m_view.setRefreshInterval(m_refreshRate);
        }
        banner.m_view.setVisibility(View.GONE);

        // Example: at a density of 2.0 the 50 dip banner becomes 100 pixels; at 1.5 it becomes 75.
        int height = Math.round(BANNER_HEIGHT_DIP * m_activity.getResources().getDisplayMetrics().density);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
        // Any position other than BannerPositionTop aligns the banner to the bottom.
        params.addRule(position == BannerPosition.BannerPositionTop ? RelativeLayout.ALIGN_PARENT_TOP : RelativeLayout.ALIGN_PARENT_BOTTOM);
        // Added last, so it sits above the GL view at index 0
        m_layout.addView(banner.m_view, params);
        m_banners.put(tag, banner);
    }

    public void pauseAdWithTag(String tag) {
        Banner banner = getBanner(tag);
        if (banner != null) {
            banner.m_paused = true;
            banner.m_view.setAutorefreshEnabled(false);
        }
    }

    public void resumeAdWithTag(String tag) {
        Banner banner = getBanner(tag);
        if (banner != null) {
            banner.m_paused = false;
            banner.m_view.setAutorefreshEnabled(true);
        }
    }

    public void prepareAdWithTag(String tag) {
        Banner banner = getBanner(tag);
        if (banner != null) {
            load(banner);
        }
    }

    public void showAdWithTag(String tag) {
        Banner banner = getBanner(tag);
        if (banner != null) {
            show(banner);
        }
    }

    public void showAdWithTagDelayed(String tag, long delay) {
        Banner banner = getBanner(tag);
        if (banner != null) {
            // Re-posting resets the delay instead of queuing a second show.
            m_handler.removeCallbacks(banner);
            m_handler.postDelayed(banner, delay);
        }
    }

    public void hideAdWithTag(String tag) {
        Banner banner = getBanner(tag);
        if (banner != null) {
            hide(banner);
        }
    }

    public void hideBannerAds() {
        for (Banner banner : m_banners.values()) {
            hide(banner);
        }
    }

    public void onBannerLoaded(MoPubView view) {
        BFSDebug.i(BFSMoPubConstants.LOG_TAG, "BFSMoPubBannerAdAddon: Banner loaded: " + view.getAdUnitId());
    }

    public void onBannerFailed(MoPubView view, String error) {
        BFSDebug.w(BFSMoPubConstants.LOG_TAG, "BFSMoPubBannerAdAddon: Banner failed: " + view.getAdUnitId() + " (" + error + ")");
    }

    private Banner getBanner(String tag) {
        Banner banner = m_banners.get(tag);
        if (banner == null) {
            BFSDebug.w(BFSMoPubConstants.LOG_TAG, "BFSMoPubBannerAdAddon: No ad registered with tag " + tag);
        }
        return banner;
    }

    private void load(Banner banner) {
        banner.m_loadRequested = true;
        banner.m_view.loadAd();
    }

    private void show(Banner banner) {
        // A direct show also cancels a pending delayed show of the same banner.
        m_handler.removeCallbacks(banner);
        if (!banner.m_loadRequested) {
            load(banner);
        }
        banner.m_view.setVisibility(View.VISIBLE);
    }

    private void hide(Banner banner) {
        // A pending delayed show is dropped too
        m_handler.removeCallbacks(banner);
        banner.m_view.setVisibility(View.GONE);
    }
}
