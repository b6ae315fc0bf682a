package com.eltanix.android.engine.app.activity;

import android.content.Intent;
import android.os.Bundle;

import com.eltanix.android.debug.BFSDebug;
import com.eltanix.android.engine.app.BFSActivityAddon;
import com.eltanix.android.engine.app.BFSEngineActivity;
import com.eltanix.android.engine.app.BFSEngineApplication;
import com.eltanix.android.engine.app.BFSRuntimeStore;
import com.eltanix.android.engine.app.addons.BFSInterstitialAdActivityAddon;
import com.eltanix.android.engine.app.notification.BFSNotificationCenter;
import com.eltanix.android.engine.app.notification.BFSNotificationSubscriber;
import com.eltanix.android.engine.platform.BFSDeviceInfo;

/**
 * An ad-supported activity that implements the startup interstitial ad logic
 */
public abstract class BFSAdSupportedActivity extends BFSEngineActivity implements BFSNotificationSubscriber {
	//=====================================================================================================================================================
	// CONSTANTS
	//=====================================================================================================================================================
	// Startup Interstitial (time)
	private static final long STARTUP_INTERSTITIAL_PAUSE_INTERVAL = 300000; // Timeout is 5 minutes
	
	// Startup Interstitial (run count)
	private static final long STARTUP_INTERSTITIAL_RUN_COUNT = 3;
	
	//=====================================================================================================================================================
	// DATA MEMBERS
	//=====================================================================================================================================================
	// Ad Startup
	private boolean	m_adDidShow;
	/**
	 * Set by the notification handler below and cleared in doResume(), so each ad's return to the
	 * activity is handled only once.
	 */
	private boolean m_adWillShow;
	
	// Startup Interstitial (time)
	private long	m_pauseTime;
		
	//=====================================================================================================================================================
	// CONSTRUCION / DESTRUCTION
	//=====================================================================================================================================================
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        BFSDebug.i( "bfsplatform", "BFSAdSupportedActivity.onCreate()");
	
		// Ad Startup
		m_adDidShow						= false;
		// Both flags start false, so the first doResume() tries the startup interstitial rather
		// than treating the resume as a return from an ad.
		m_adWillShow					= false;
        
        // Startup Interstitial (time)
        m_pauseTime						= 0;
        
        // Subscribe to the following notifications
        BFSNotificationCenter.getInstance().subscribe( "a87700e11490082991a3205dcda97151d5e0d9fe", this );
		// The handler for this key does not set a flag. It starts or resumes the engine directly,
		// because doResume() held back when an ad was requested.
		BFSNotificationCenter.getInstance().subscribe( "d6de37f920ccbf0ab8b5bfc459e3055ed93747e0", this );
        BFSNotificationCenter.getInstance().subscribe( "ec3ca73d41b1a05c47193ea0ff646fbb26d1761e", this );
    }
    
    //=====================================================================================================================================================
	// CALLBACKS
	//=====================================================================================================================================================	
	/**
	 * Called when the activity is started.
	 */
	public void onStart() {
		super.onStart();
		
		BFSDebug.i( "bfsplatform", "BFSAdSupportedActivity.onStart()");
	}
	
	/**
	 * Called when the activity is resumed.
	 */
	protected void onResume() {
		super.onResume();
		
		BFSDebug.i( "bfsplatform", "BFSAdSupportedActivity.onResume()");
	}
	
	/**
	 * Called when the engine should resume.
	 */
	protected void doResume() {
		// Track if we're resuming from an ad, and just flush the ad states to false so we don't handle it more than once
		boolean returningFromAd	= ( m_adWillShow | m_adDidShow );
		// Clearing here means a later resume with no new ad notification is treated as an ordinary
		// resume.
		m_adWillShow 				= false;
		m_adDidShow 				= false;
		
		// Check if the game has been started yet
		if ( !isGameStarted() ) {
			// If we're showing an ad, wait, otherwise try to show the startup interstitial
			// If the startup interstitial is not shown, start the game
			if ( !returningFromAd ) {
				// A true result means the addon was asked to show the ad, so the start is left to
				// the handler in onEvent() or the next doResume().
				if ( !showStartupInterstitialAd() ) {
					startGame();
				}
			// An ad is showing for the first time, so start the game
			} else {
				// We are returning from an ad before the game has started, so start now and do not
				// try a second interstitial.
				startGame();
			}
		// The game has been started
		} else {
			// If we're not showing an ad, check the timer and try to show the startup interstitial
			boolean interstitialShown	= false;
			if ( !returningFromAd ) {
				// m_pauseTime stays 0 until the first onPause(), so that case always passes.
				// Math.abs also lets a clock that was set back count. For example, a pause at
				// 1,000,000 and a clock now at 600,000 gives 400,000, which is at least 300,000.
				if ( Math.abs( System.currentTimeMillis() - m_pauseTime ) >= STARTUP_INTERSTITIAL_PAUSE_INTERVAL ) {
					interstitialShown	= showStartupInterstitialAd();
				}
			}
			
			// If the ad is not shown, resume the engine
			if ( !interstitialShown ) {
				// The engine stays paused while the interstitial is requested, and is resumed by a
				// later event or resume.
				resumeEngine();
			}
		}
	}
	
	/**
	 * Shows the startup interstitial ad
	 */	
	private boolean showStartupInterstitialAd() {
		// Bail if ads are disabled
		if ( areAdsDisabled() ) {
			return false;
		}
		
		// Bail if we're not connected to the internet
		if ( !BFSDeviceInfo.isConnectedToNetwork() ) {
			return false;
		}
		
		// If the run count is under the minimum, bail, we don't want to push interstitial ads this soon
		long currentRunCount	= ((BFSEngineApplication)BFSRuntimeStore.getMainApplicationInstance()).getRunCount();
		// Run counts 0 to 2 skip the ad, and any count of 3 or more may show it.
		if ( currentRunCount < STARTUP_INTERSTITIAL_RUN_COUNT ) {
			return false;
		}
			
		// Try to get the interstitial ad addon and show the ad
		BFSInterstitialAdActivityAddon interstitialAddon = (BFSInterstitialAdActivityAddon)getFirstAddonWithType( BFSActivityAddon.AddonType.InterstitialAds );
		// This is null once disableAds() in BFSAdBuyoutActivityAddon has unregistered the
		// interstitial addons. The caller then starts or resumes on its own.
		if ( interstitialAddon == null ) {
			return false;
		}
		
		interstitialAddon.showAdWithTag( "startup_interstitial" );		
		return true;
	}
	
	/**
	 * Called when the engine should pause
	 */
	protected void onPause() {
		super.onPause();

		BFSDebug.i( "bfsplatform", "BFSAdSupportedActivity.onPause()");
		
		// The activity was paused, pause the engine and update the last paused time
		pauseEngine();
		// Recorded after pauseEngine() and read in doResume() to measure the time spent away.
		m_pauseTime = System.currentTimeMillis();
	}

	/**
	 * Called when the activity is stopped.
	 */
	public void onStop() {
		super.onStop();
		
		BFSDebug.i( "bfsplatform", "BFSAdSupportedActivity.onStop()");
	}
	
	/**
	 * Called when the engine should be destroyed
	 */
	protected void onDestroy() {
		super.onDestroy();

		BFSDebug.i( "bfsplatform", "BFSAdSupportedActivity.onDestroy()");
		// Drops all three subscriptions made in onCreate() in a single call.
		BFSNotificationCenter.getInstance().unsubscribe( this );
	}

	/**
	 *	Returns true if the engine should use a depth buffer
	 */
	protected boolean useDepthBuffer() {
		return true;
	}
	
    /**
     * Called when another activity returns a result
     */
    public void onActivityResult( int requestCode, int resultCode, Intent data ) {
    	super.onActivityResult( requestCode, resultCode, data );
    }
    
	/**
	 * Called when the window focus changes
	 */
    public void onWindowFocusChanged (boolean hasFocus) {
    	super.onWindowFocusChanged( hasFocus );
    }
    
    //=====================================================================================================================================================
	// NOTIFICATION HANDLERS
	//=====================================================================================================================================================
	/**
	 * Called when a subscribed notification is published
	 */
	public void onEvent( String eventKey, Object primaryData, Object secondaryData ) {
		if ( "a87700e11490082991a3205dcda97151d5e0d9fe".equals( eventKey ) ) {
			BFSDebug.i( "bfsplatform", "BFSAdSupportedActivity: Ad Will Show" );
			m_adWillShow	= true;
		} else if ( "d6de37f920ccbf0ab8b5bfc459e3055ed93747e0".equals( eventKey ) ) {
			BFSDebug.i( "bfsplatform", "BFSAdSupportedActivity: Ad Will Not Show" );
			// The requested ad will not appear, so start or resume here, since doResume() skipped
			// it.
			if ( !isGameStarted() ) {
				startGame();
			} else {
				resumeEngine();
			}
		} else if ( "ec3ca73d41b1a05c47193ea0ff646fbb26d1761e".equals( eventKey ) ) {
			BFSDebug.i( "bfsplatform", "BFSAdSupportedActivity: Ad Did Show" );
			m_adDidShow		= true;
		}
	}
	
	//=====================================================================================================================================================
	// ABSTRACTS
	//=====================================================================================================================================================	
	public abstract boolean areAdsDisabled();
}
