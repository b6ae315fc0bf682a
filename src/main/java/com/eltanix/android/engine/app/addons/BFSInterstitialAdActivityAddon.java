package com.eltanix.android.engine.app.addons;

import android.app.Activity;

import com.eltanix.android.engine.app.BFSActivityAddon;
import com.eltanix.android.engine.app.notification.BFSNotificationCenter;

/**
 * Base addon for interstitial ads. Subclasses wrap a specific ad network and
 * publish the notifications declared here through the notification center.
 */
public abstract class BFSInterstitialAdActivityAddon extends BFSActivityAddon {
    /**
     * Returns the type of this addon.
     * 
     * @return Always returns {@link AddonType.InterstitialAds} for this addon.
     */
    public AddonType getType() {
        // Identifies this addon as the interstitial ad addon, whichever ad network the subclass
        // wraps.
        return AddonType.InterstitialAds;
    }

    /**
     * An {@link InterstitialType} represents which of the possible interstitial
     * types is being used.
     * 
     * @see BFSInterstitialAdActivityAddon#registerAd(String, String,
     *      InterstitialType)
     */
    public enum InterstitialType {
        /**
         * Represents the App Launch interstitial ad type.
         */
        StartupInterstitial,

        /**
         * Represents the Gameplay interstitial ad type.
         */
        GameplayInterstitial
    }

    /**
     * Generic constructor. Takes an {@link Activity} as an argument and passes
     * it up to the super class.
     * 
     * @param activity The {@link Activity} for this addon.
     */
    public BFSInterstitialAdActivityAddon(Activity activity) {
        // Each subclass passes its activity through here. The base class owns it from then on.
        super(activity);
    }

    /**
     * Returns whether ads can be precached.
     * 
     * @return TRUE if ads can be precached. If the interstitial ad provider does
     *         not support precaching of ads return FALSE.
     */
    public abstract boolean isPrecachingEnabled();

    /**
     * Returns whether the ad with the given tag is precached and ready to be
     * shown.
     * 
     * @param adTag The Ad Tag to query about.
     * @return TRUE if the ad is precached and will show without a delay,
     *         FALSE otherwise.
     */
    public abstract boolean isAdWithTagPrecached(String adTag);

    /**
     * Called when a certain ad tag should be precached.
     * 
     * @param adTag The ad tag to be precached.
     */
    public abstract void prepareAdWithTag(String adTag);

    /**
     * Called when a certain ad tag should be shown on the screen.
     * 
     * @param adTag The ad tag to query the network for.
     * @return TRUE if the ad network can attempt to show the ad, FALSE if not.
     */
    public abstract boolean showAdWithTag(String adTag);

    /**
     * Registers an SDK ad ID under the given tag.
     * 
     * @param adTag The Ad tag to attach this SDK Id to.
     * @param sdkId A string representing the SDK ID that we wish to register
     *            with the tag.
     * @param type The interstitial type of this ad.
     */
    public abstract void registerAd(String adTag, String sdkId, InterstitialType type);

    /**
     * Returns whether an ad has been registered with the given tag.
     * 
     * @param adTag The Ad tag to query about.
     * @return TRUE if the ad has been registered with the system.
     */
    public abstract boolean isAdRegisteredWithTag(String adTag);

    /**
     * Fired when an ad is actually shown to the user with the tag supplied.
     * 
     * @param adTag A string representing the tag for the ad that was shown.
     */
    protected void fireAdDidShow(String adTag) {
        // Publishes at once on the calling thread, not through the main handler. Listeners run on
        // whatever thread the ad network uses for its callback. Subclasses call this only after
        // the ad is actually on screen.
        BFSNotificationCenter.getInstance().publish(NOTIFICATION_INTERSTITIAL_AD_DID_SHOW, adTag);
    }

    /**
     * Fired when an ad is about to be shown to the user with the tag supplied.
     * 
     * @param adTag A string representing the tag for the ad that will be shown.
     */
    protected void fireAdWillShow(String adTag) {
        // Called by subclasses just before the ad is shown, on the calling thread, with the same
        // tag that was passed to showAdWithTag.
        BFSNotificationCenter.getInstance().publish(NOTIFICATION_INTERSTITIAL_AD_WILL_SHOW, adTag);
    }

    /**
     * Fired when an ad will not be shown to the user.
     * 
     * @param adTag A string representing the tag for the ad that will not be
     *            shown.
     */
    protected void fireAdWillNotShow(String adTag) {
        // Called by subclasses when an ad for this tag will not appear, so listeners waiting on
        // the tag can go on. Publishes on the calling thread.
        BFSNotificationCenter.getInstance().publish(NOTIFICATION_INTERSTITIAL_AD_WILL_NOT_SHOW, adTag);
    }

    /**
     * Fired when an ad has actually been shown to the user by the ad network.
     * The Object will be a String representing the ad tag.
     */
    public static final String NOTIFICATION_INTERSTITIAL_AD_DID_SHOW = "ec3ca73d41b1a05c47193ea0ff646fbb26d1761e";

    /**
     * Fired when an ad will shortly be shown to the user by the ad network. The
     * Object will be a String representing the ad tag.
     */
    public static final String NOTIFICATION_INTERSTITIAL_AD_WILL_SHOW = "a87700e11490082991a3205dcda97151d5e0d9fe";

    /**
     * Fired when an ad will <strong>not</strong> be shown to the user by the ad
     * network. The Object will be a String representing the ad tag.
     * */
    public static final String NOTIFICATION_INTERSTITIAL_AD_WILL_NOT_SHOW = "d6de37f920ccbf0ab8b5bfc459e3055ed93747e0";
}
