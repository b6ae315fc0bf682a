package com.eltanix.android.androidiab;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.view.KeyEvent;

import com.eltanix.android.analytics.BFSAnalytics;
import com.eltanix.android.analytics.BFSAnalyticsEvent;
import com.eltanix.android.debug.BFSDebug;
import com.eltanix.android.engine.app.addons.BFSInAppPurchaseActivityAddon;

import java.util.HashMap;

/**
 * Billing addon that binds to the given service class. It acts as its own ServiceConnection and
 * receives the binder directly.
 */
public class BFSAndroidIABActivityAddon extends BFSInAppPurchaseActivityAddon implements ServiceConnection
{
	public static final String NAME  				= "BFSAndroidIABActivityAddon";
	/**
	 * Property key that records whether a restore has succeeded. It is set to 1 after a RESULT_OK
	 * restore.
	 */
	private static final String RESTORE_KEY 		= "__cx42";
	
	private BFSPurchaseObserver mPurchaseObserver = null;
	private BFSBillingService mService = null;
	private HashMap<String, String> m_productPrices;
	private String m_iabPublicKey = null;
	/**
	 * The service's binder must be a BFSBillingService.LocalBinder. Any other binder makes the
	 * cast in onServiceConnected throw.
	 */
	private Class m_serviceClass = null;
	
    // PURCHASING (In App Billing)
	private boolean mBillingSupported = false;
	
	public BFSAndroidIABActivityAddon(Activity activity, String gameid, String iabPublicKey, Class serviceClass)
	{
		super(activity, gameid);
		
		m_serviceClass = serviceClass;
		m_iabPublicKey = iabPublicKey;
	}

	@Override
	public String getName()
	{
		return (NAME);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	
		// SETUP IN APP BILLING
		mPurchaseObserver = new PurchaseObserver(m_activity);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Register Purchase Observer
		BFSResponseHandler.register(mPurchaseObserver);

		Intent intent = new Intent(m_activity, m_serviceClass);
		// Binding is asynchronous. mService stays null until onServiceConnected, and any purchase
		// attempted before then returns false.
		m_activity.bindService(intent, this, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onStop()
	{
		// Remove Purchase Observer
        BFSResponseHandler.unregister(mPurchaseObserver);
	}

	@Override
	public void onPause()
	{
	    
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onDestroy()
	{
		// The service is unbound only while a reference is held. After a disconnect, mService is
		// already null and this block is skipped.
		if (mService != null)
		{
		    mService.unbind();
	        m_activity.unbindService(this);
	        mService = null;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		return false;
	}
	
	@Override
	public boolean purchaseProductWithId(String productId, boolean isNonConsumableProduct)
	{
		BFSDebug.d("android_iab", "BFSAndroidIABActivityAddon: Purchasing product: " + productId);
    	
    	// Report the purchase request through the analytics system
    	BFSAnalytics.newEvent("PURCHASE_REQUEST").addParameter("PRODUCT_ID", productId).send();
    	
		boolean returnValue = true;
    	
		// A non-consumable with a recorded purchase is reported as successful at once, without
		// contacting the service.
		if (isNonConsumableProduct && getPurchaseCountForProduct(productId) > 0)
		{
			BFSDebug.d("android_iab", "BFSAndroidIABActivityAddon: Managed product already purchased");
			purchaseSuccessfulForProduct(productId);
		}
		else
		{
			if (mService == null)
			{
				returnValue = false;
			}
			else
			{
				// Returning false here produces no purchaseFailedForProduct call. Only server
				// responses trigger that callback.
				if (!mService.requestPurchase(productId, null))
				{
					returnValue = false;
				}
			}
		}
		
		return returnValue;
	}

	@Override
	public void registerProductIds(String[] productIds)
	{
		//no-op
	}

	@Override
	public String getPriceForProduct(String productId)
	{
		String price = "";
		if (m_productPrices != null && m_productPrices.containsKey(productId))
		{
			price = m_productPrices.get(productId);
		}
		return price;
	}
	
	/**
	 * This is the only source of prices, because registerProductIds does nothing. A null map
	 * throws from the HashMap copy constructor.
	 */
	public void registerProductPrices(HashMap<String, String> prices)
	{
		m_productPrices = new HashMap<String, String>(prices);
	}

	@Override
	public boolean canPurchase()
	{
		boolean canBuy = false;
		if (mService != null)
		{
			// The result comes from mBillingSupported, which onBillingSupported sets
			// asynchronously. Early calls can return false even where billing is supported.
			if (mService.checkBillingSupported())
			{
				canBuy = mBillingSupported;
			}
		}
		
		return (canBuy);
	}
	
	@Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
        BFSDebug.i("android_iab", "BFSAndroidIABActivityAddon: Connected to billing service.");
        
        BFSBillingService.LocalBinder binder = (BFSBillingService.LocalBinder) service;
        mService = binder.getService();
        // The key is set before any purchase or restore request is issued through this service.
        mService.setPublicKey(m_iabPublicKey);
        
        if (canPurchase())
        {
        	BFSDebug.i("android_iab", "BFSAndroidIABActivityAddon: Purchasing is available.");
        }
        
        // See if we ever restored purchases before if we have not then do it !
        if (mService != null)
        {
        	Integer restored = getIntProperty(RESTORE_KEY);
        	// A missing or zero flag means no restore has succeeded yet. The restore is retried on
        	// every connection until one does.
        	if (restored == null || restored == 0)
        	{
        		BFSDebug.i("android_iab", "BFSAndroidIABActivityAddon: Attempting to restore managed purchases.");
        		mService.restoreTransactions();
        	}
        }
    }
    
    /**
     * This is called when we are disconnected from the service.
     */
    @Override
    public void onServiceDisconnected(ComponentName className)
    {
        BFSDebug.w("android_iab", "BFSAndroidIABActivityAddon: Disconnected billing service.");
        mService = null;
    }
	
	private class PurchaseObserver extends BFSPurchaseObserver
	{
		public PurchaseObserver(Activity activity)
		{
			super(activity);
		}
		
		// A callback to report whether billing is supported.
		@Override
	    public void onBillingSupported(boolean supported)
		{
			// Written from the billing callback and read by canPurchase.
			mBillingSupported = supported;
	        BFSDebug.d("android_iab", "BFSAndroidIABActivityAddon: (SUPPORTED) supported=" + supported);
	    }

		// A callback to handle a server response that contains a purchase
	    // state change for one or more items.
		@Override
	    public void onPurchaseStateChange(BFSIABConsts.PurchaseState purchaseState, String itemId, String orderId, long purchaseTime, String developerPayload)
		{
			BFSDebug.d("android_iab", "BFSAndroidIABActivityAddon: (PURCHASE STATE CHANGE) itemId=" + itemId + " purchaseState=" + purchaseState);

			// Only PURCHASED records a purchase. Cancellations and refunds are logged but never
			// lower the purchase count.
			if (purchaseState == BFSIABConsts.PurchaseState.PURCHASED)
	        {
	            // Mark managed product as purchased
				BFSDebug.i("android_iab", "BFSAndroidIABActivityAddon: The item was purchased");
				recordPurchase(itemId);
	        }
			else if (purchaseState == BFSIABConsts.PurchaseState.CANCELED)
	        {
				// User cancelled the purchase - perhaps show a dialog ?
				BFSDebug.i("android_iab", "BFSAndroidIABActivityAddon: The item was cancelled.");
	        }
			else if (purchaseState == BFSIABConsts.PurchaseState.REFUNDED)
	        {
				// The item has been refunded perhaps show a dialog and remove some privilges associated with it ?
				BFSDebug.i("android_iab", "BFSAndroidIABActivityAddon: The item was refunded.");
	        }
	    }

		// A callback to handle a response from the server to a request to
	    // purchase items from the server.
		@Override
	    public void onRequestPurchaseResponse(BFSBillingService.RequestPurchase request, BFSIABConsts.ResponseCode requestResultCode)
		{
			BFSDebug.d("android_iab", "BFSAndroidIABActivityAddon: (REQUEST PURCHASE RESPONSE) = request=" + request.mProductId + " responseCode=" + requestResultCode);
			
	        if (requestResultCode == BFSIABConsts.ResponseCode.RESULT_OK)
	        {
	            // Report the successful purchase through the analytics system
	        	BFSAnalytics.newEvent("PURCHASE_SUCCESS").addParameter("PRODUCT_ID", request.mProductId).send();
	        	
	        	// Allow the UI to do anything it to indicate that the purchase was successful
	        	// Note that this does not mark a managed product as purchased.
	    	
	        	// The onPurchaseStateChange() callback is where managed products should be marked as purchased and consumed ?
				purchaseSuccessfulForProduct(request.mProductId);
	        }
	        else
	        {
	        	BFSAnalyticsEvent event = BFSAnalytics.newEvent("PURCHASE_FAILURE");
	        	event.addParameter("PRODUCT_ID", request.mProductId);
	        	
	        	// Record the reason for the failure
	        	if (requestResultCode == BFSIABConsts.ResponseCode.RESULT_USER_CANCELED)
	        	{
	        		event.addParameter("REASON", "RESULT_USER_CANCELED");
	        	}
	        	else if (requestResultCode == BFSIABConsts.ResponseCode.RESULT_SERVICE_UNAVAILABLE)
	        	{
	        		event.addParameter("REASON", "RESULT_SERVICE_UNAVAILABLE");
	        	}
	        	else if (requestResultCode == BFSIABConsts.ResponseCode.RESULT_BILLING_UNAVAILABLE)
	        	{
	        		event.addParameter("REASON", "RESULT_BILLING_UNAVAILABLE");
	        	}
	        	else if (requestResultCode == BFSIABConsts.ResponseCode.RESULT_ITEM_UNAVAILABLE)
	        	{
	        		event.addParameter("REASON", "RESULT_ITEM_UNAVAILABLE");
	        	}
	        	else if (requestResultCode == BFSIABConsts.ResponseCode.RESULT_DEVELOPER_ERROR)
	        	{
	        		event.addParameter("REASON", "RESULT_DEVELOPER_ERROR");
	        	}
	        	else if (requestResultCode == BFSIABConsts.ResponseCode.RESULT_ERROR)
	        	{
	        		event.addParameter("REASON", "RESULT_ERROR");
	        	}
	        	
				// Report the purchase failure through the analytics system
				event.send();
				
				// Every non-OK result code reports failure to the caller.
				purchaseFailedForProduct(request.mProductId);
	        }
	    }

		// A callback to handle a response from the server to a request to
	    // restore items from the server.
		@Override
	    public void onRestoreTransactionsResponse(BFSBillingService.RestoreTransactions request, BFSIABConsts.ResponseCode responseCode)
		{
			BFSDebug.d("android_iab", "BFSAndroidIABActivityAddon: (RESTORE) responseCode=" + responseCode);
			
			// The flag is set only on RESULT_OK, so a failed restore is tried again on the next
			// service connection.
			if (responseCode == BFSIABConsts.ResponseCode.RESULT_OK)
	        {
				// We remembered that we have restored transactions once !
				setIntProperty(RESTORE_KEY, 1);
	        }
	    }
	}
}
