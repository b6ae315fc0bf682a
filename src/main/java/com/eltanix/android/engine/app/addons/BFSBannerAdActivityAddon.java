/*
 * Abstract base for banner-ad addons: it fixes the addon type to BannerAds and leaves registering,
 * showing, hiding and pausing ads to subclasses, with each ad named by a string tag. Because of
 * that type, the ad buyout addon's unregisterAddonsWithType( AddonType.BannerAds ) call when ads
 * are disabled targets every subclass.
 */
package com.eltanix.android.engine.app.addons;

import android.app.Activity;

import com.eltanix.android.engine.app.BFSActivityAddon;

/**
 * Handles banner ad implementations
 */
public abstract class BFSBannerAdActivityAddon extends BFSActivityAddon {
	//=====================================================================================================================================================
	// ENUMERATIONS
	//=====================================================================================================================================================
	/**
	 * Positions for banner ads
	 */
	public enum BannerPosition {
		/**
		 * Passed to registerAd to choose where the banner is placed.
		 */
		BannerPositionTop,
		BannerPositionBottom
	}
	
	//=====================================================================================================================================================
	// CONSTRUCTION
	//=====================================================================================================================================================	
	/**
	 * Default Constructor
	 */
	public BFSBannerAdActivityAddon( Activity owningActivity ) {
		super( owningActivity );
	}
	
	/**
	 * Returns the type of Addon this is
	 */
	public AddonType getType() {
		// Subclasses should keep this value so type-based lookups and the ad buyout's removal of
		// banner ads find them.
		return AddonType.BannerAds;
	}
	
	//=====================================================================================================================================================
	// ABSTRACTS
	//=====================================================================================================================================================
	public abstract boolean isAdRegisteredWithTag( String tag );
	
	public abstract void setRefreshRate( int seconds );
	/**
	 * The tag passed here is the same string the per-tag methods below take to act on this ad.
	 */
	public abstract void registerAd( String tag, String publisherId, BannerPosition position );
	public abstract void pauseAdWithTag( String tag );
	public abstract void resumeAdWithTag( String tag );
	public abstract void prepareAdWithTag( String tag );
	public abstract void showAdWithTag( String tag );
	public abstract void showAdWithTagDelayed( String tag, long delay );
	public abstract void hideAdWithTag( String tag );
	public abstract void hideBannerAds();
}
