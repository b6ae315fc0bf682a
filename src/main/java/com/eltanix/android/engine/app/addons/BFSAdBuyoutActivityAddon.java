package com.eltanix.android.engine.app.addons;

import android.app.Activity;

import com.eltanix.android.data.BFSSimpleSecureDataStore;
import com.eltanix.android.debug.BFSDebug;
import com.eltanix.android.engine.app.BFSActivity;
import com.eltanix.android.engine.app.BFSActivityAddon;
import com.eltanix.android.engine.app.notification.BFSNotificationCenter;
import com.eltanix.android.engine.app.notification.BFSNotificationSubscriber;

/**
 *  An Activity Owned Addon for creating a one-time in-app purchase to disable ads
 */
public class BFSAdBuyoutActivityAddon extends BFSActivityAddon implements BFSNotificationSubscriber {
	//=====================================================================================================================================================
	// CONSTANTS
	//=====================================================================================================================================================
	// Notifications
	public static final String NOTIFICATION_AD_BUYOUT_SUCCESSFUL	= "0f5f96c6945cc7f7157e49e5ed25e4fe5a612011";
	/**
	 * Both failure branches in onEvent() publish this one key, so subscribers cannot tell an
	 * unavailable store from a failed purchase.
	 */
	public static final String NOTIFICATION_AD_BUYOUT_FAILED		= "d0d76afedfafe86b6fe0edc435634ba567d4a44f";
	
	// Data Store: Key that tracks if the ads have been disabled
	private static final String ADS_DISABLED_KEY				= "__c178";
	
	// Addon name
	public static final String NAME								= "BFSAdBuyoutActivityAddon";
	
	//=====================================================================================================================================================
	// DATA MEMBERS
	//=====================================================================================================================================================
	// Product Id
	private static String m_productId					= "";
	
	// Data Store: Tracks if the ads have been bought out or not
	private BFSSimpleSecureDataStore m_dataStore 		= null;
	
	//=====================================================================================================================================================
	// ADDON METHODS
	//=====================================================================================================================================================
	/**
	* Returns the name of the addon
	*/
	public String getName() {
		return NAME;
	}
	
	/**
	 * Returns the type of Addon this is
	 */
	public AddonType getType() {
		return AddonType.Other;
	}
	
	//=====================================================================================================================================================
	// CONSTRUCTION / DESTRUCTION
	//=====================================================================================================================================================
	/**
	 * Default Constructor
	 */
	public BFSAdBuyoutActivityAddon( Activity owningActivity ) {
		super( owningActivity );
	}
	
	/**
	 * Called when an Activity is Created
	 */
	public void onCreate() {
		// Instantiate the Data Store
		m_dataStore = new BFSSimpleSecureDataStore( m_activity, "__a14" );
		
		// Subscribe to the following notifications
		BFSNotificationCenter.getInstance().subscribe( "4ca44b0a78a84fb26c4543a81e7606dba6e5710b", this );
		BFSNotificationCenter.getInstance().subscribe( "03e50f29ce5e6f2bcb931e96235b6d1e66691cee", this );
		BFSNotificationCenter.getInstance().subscribe( "3ad59fe3375207a7420b71086909b94735dabe91", this );
	}
	
	/**
	 * Called when an Activity is Started
	 */
	public void onStart() {}
	
	/**
	 * Called when an Activity is Stopped
	 */
	public void onStop() {}
	
	/**
	 * Called when an Activity is Paused
	 */
	public void onPause() {}
	
	/**
	 * Called when an Activity is Resumed
	 */
	public void onResume() {}
	
	
	/**
	 * Called when an Activity is Destroyed
	 */
	public void onDestroy() {
		// Unsubscribe from messages
		BFSNotificationCenter.getInstance().unsubscribe( this );
	}
	
	//=====================================================================================================================================================
	// PUBLIC METHODS
	//=====================================================================================================================================================
	/**
	 * Returns if the ads are disabled or not
	 */
	public boolean areAdsDisabled() {
		Integer adsDisabled	= m_dataStore.readInt( ADS_DISABLED_KEY );
		// m_dataStore is created in onCreate(), so this must not run before it. Only a stored
		// value of exactly 1 counts: a missing key (null) or any other value means ads are on.
		return ( adsDisabled != null && adsDisabled == Integer.valueOf( 1 ).intValue() );
	}
	
	/**
	 * Restores a previous ad buyout by disabling ads
	 */
	public void restoreAdBuyout() {
		// Writes the flag and unregisters the ad addons at once, with no purchase event and no
		// product id check.
		disableAds();
	}
	
	/**
	 * Flags the addon to wait for a response from the iAP addon to complete the ad buyout
	 */
	public boolean doAdBuyout( String productIdentifier ) {
		BFSDebug.i( "bfsplatform", "BFSAdBuyoutActivityAddon: Ad buyout" );
		
		// Bail if we can't find the In-App Purchase addon
		BFSInAppPurchaseActivityAddon iAPAddon = (BFSInAppPurchaseActivityAddon)((BFSActivity)m_activity).getFirstAddonWithType( AddonType.InAppPurchase );
		// The purchase itself is delegated. This addon only records the product id and waits for
		// the result notifications.
		if ( iAPAddon == null ) {
			BFSDebug.w( "bfsplatform", "BFSAdBuyoutActivityAddon.doAdBuyout(): Unable to find In-App purchase addon to complete ad buyout." );
			return false;
		}
		
		// Bail if we can't make a purchase
		if ( !iAPAddon.canPurchase() ) {
			iAPAddon.showPurchasingUnavailableErrorDialog();
			return false;
		}
		
		// Try to buy the product
		if ( !iAPAddon.purchaseProductWithId( productIdentifier, true ) ) {
			return false;
		}
		
		// We succesfully asked to purchase, so lets store the product we've asked for
		m_productId	= productIdentifier;
		// m_productId is static, so the pending id is shared by every instance. A second call
		// before a result replaces it, and events for the first id are then ignored.
		return true;
	}
	
	//=====================================================================================================================================================
	// PRIVATE METHODS
	//=====================================================================================================================================================
	/**
	 * Disables banner and interstitial ads
	 */
	private void disableAds() {
		// Disable all banner ads
		((BFSActivity)m_activity).unregisterAddonsWithType( AddonType.BannerAds );
        
		// Disable all interstitial ads
		((BFSActivity)m_activity).unregisterAddonsWithType( AddonType.InterstitialAds );
		
		// Store a flag for the data store that ads have been disabled
		m_dataStore.writeInt( ADS_DISABLED_KEY, 1 );
		// Flushed right away, so the buyout flag survives if the process ends before another
		// write.
		m_dataStore.flush();
	}
	
	//=====================================================================================================================================================
	// NOTIFICATION HANDLERS
	//=====================================================================================================================================================
	/**
	 * Called when the iAP addon reports the result of a purchase
	 */
	public void onEvent( String eventKey, Object primaryData, Object secondaryData ) {
		// Bail if our product ids are not set
		String productIdentifier	= (String)primaryData;
		// A null or empty id is ignored and leaves the pending id in place. primaryData that is
		// not a String throws ClassCastException on the cast above.
		if ( productIdentifier == null || productIdentifier.length() == 0 ) {
			return;
		}
		
		if ( m_productId == null || m_productId.length() == 0 ) {
			return;
		}
		
		// Events for other products return before the reset below, so an unrelated purchase does
		// not cancel the pending buyout. Any matching event, including an unknown key, clears it.
		if ( !productIdentifier.equals( m_productId ) ) {
			return;
		}
		
		// iAP is reporting that it failed
		if ( "4ca44b0a78a84fb26c4543a81e7606dba6e5710b".equals( eventKey ) ) {
			BFSDebug.i( "bfsplatform", "BFSAdBuyoutActivityAddon: Ad buyout failed" );
			BFSNotificationCenter.getInstance().publish( NOTIFICATION_AD_BUYOUT_FAILED );
			
		// iAP is reporting that the purchase was successful
		} else if ( "03e50f29ce5e6f2bcb931e96235b6d1e66691cee".equals( eventKey ) ) {
			BFSDebug.i( "bfsplatform", "BFSAdBuyoutActivityAddon: Ad buyout successful" );
			
			// Ads are disabled and the flag stored before success is published, so subscribers
			// already see ads off.
			disableAds();
			BFSNotificationCenter.getInstance().publish( NOTIFICATION_AD_BUYOUT_SUCCESSFUL );
	
		// iAP is saying that it's unable to do a purchases
		} else if ( "3ad59fe3375207a7420b71086909b94735dabe91".equals( eventKey ) ) {
			BFSDebug.i( "bfsplatform", "BFSAdBuyoutActivityAddon: Ad buyout failed (unavailable)" );
			BFSNotificationCenter.getInstance().publish( NOTIFICATION_AD_BUYOUT_FAILED );
		}
		
		// Reset all of the ids so we cannot possibly process more than once
		m_productId	= "";
	}
}
