/*
 * Connects the engine's in-app purchase add-on to Amazon's purchasing SDK. The observer is
 * registered in onCreate. Each onStart requests item data for the SKUs stored by
 * registerProductIds, so registration must happen before onStart for prices to load. The inner
 * observer receives SDK callbacks. It fills m_products, which getPriceForProduct reads. It
 * resolves each purchase by mapping its request id back to the product id stored when the purchase
 * was started.
 */
package com.eltanix.android.amazoniap;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.eltanix.android.analytics.BFSAnalytics;
import com.eltanix.android.debug.BFSDebug;
import com.eltanix.android.engine.app.addons.BFSInAppPurchaseActivityAddon;
import com.eltanix.android.util.BFSApplicationUtilities;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class BFSAmazonIAPActivityAddon extends BFSInAppPurchaseActivityAddon
{
	public static final String NAME  				= "AmazonIAPActivityAddon";
	
	public static final String LOG_TAG = "bfamazoniap";
	
	/**
	 * Keyed by SKU. Null until the first successful item data response, and replaced as a whole on
	 * each later success.
	 */
	private HashMap<String, Item> m_products;
	/**
	 * Maps a purchase request id to its product id. An entry is added when a purchase starts and
	 * removed when its response arrives.
	 */
	private HashMap<String, String> m_requestMap = null;
	/**
	 * SKUs still waiting for item data. Null when none are registered or after a successful fetch,
	 * which makes requestProductInformation do nothing.
	 */
	private Set<String> m_productInfoRequest = null;
	
	public BFSAmazonIAPActivityAddon(Activity activity, String gameid)
	{
		super(activity, gameid);
		
		m_requestMap = new HashMap<String, String>();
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
		
		// Registered here, before onStart issues any request, so item data and purchase responses
		// have somewhere to arrive.
		PurchasingManager.registerObserver(new AmazonObserver(m_activity));
	}

	@Override
	public void onStart()
	{
		super.onStart();
		
		// Runs on every start but only sends a request while the pending set is non-null, so a
		// failed fetch is retried on the next start.
		requestProductInformation();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
	}

	@Override
	public void onStop()
	{
	}

	@Override
	public void onDestroy()
	{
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
		BFSDebug.d(LOG_TAG, "BFSAmazonIAPActivityAddon: Attempting to purchase product: " + productId);
    	
    	// Report the request through the analytics system
    	BFSAnalytics.newEvent("PURCHASE_REQUEST").addParameter("PRODUCT_ID", productId).send();
    	
		boolean returnValue = true;
		
		String requestId = PurchasingManager.initiatePurchaseRequest(productId);
		// A null or empty request id counts as failure, and nothing is stored for it.
		if (requestId == null || requestId.length() == 0)
		{
			returnValue = false;
		}
		else
		{
			// Lets onPurchaseResponse turn the response's request id back into a product id.
			m_requestMap.put(requestId, productId);
		}

		return returnValue;
	}

	@Override
	public boolean canPurchase()
	{
		// True if either of the two named packages is installed on the device.
		boolean canBuy = (BFSApplicationUtilities.isApplicationInstalled(m_activity, "com.amazon.venezia") ||
						  BFSApplicationUtilities.isApplicationInstalled(m_activity, "com.amazon.mas.test"));
		
		return (canBuy);
	}
	
	@Override
	public void registerProductIds(String[] productIds)
	{
		if (productIds != null && productIds.length != 0)
		{
			// The linked set drops duplicates and keeps the given order, so {"a","b","a"} becomes
			// [a, b].
			Set<String> skus = new LinkedHashSet<String>();
	        
			for (String productString : productIds)
	        {
				skus.add(productString);
	        }
			
			// Replaces any earlier pending set. The data is only requested at the next onStart.
			m_productInfoRequest = skus;
		}
		else
		{
			BFSDebug.w(LOG_TAG, "BFSAmazonIAPActivityAddon: Products ID Registration with null or empty array");
		}
	}

	@Override
	public String getPriceForProduct(String productId)
	{
		// Returns an empty string when no item data has arrived yet or the id is unknown.
		String price = "";
		if (m_products != null)
		{
			Item item = m_products.get(productId);
			if (item != null)
			{
				price = item.getPrice();
			}
		}
		return price;
	}
	
	private void requestProductInformation()
	{
		if (m_productInfoRequest != null)
			PurchasingManager.initiateItemDataRequest(m_productInfoRequest);
	}
	
	private class AmazonObserver extends BasePurchasingObserver
	{
		public AmazonObserver(Activity activity)
		{
			super(activity);
		}
		
		@Override
		public void onItemDataResponse(ItemDataResponse itemDataResponse)
		{
			BFSDebug.d(LOG_TAG, "BFSAmazonIAPActivityAddon: Item data response for " + itemDataResponse.getRequestId());
			// Both success statuses are accepted, so a partial result still updates prices.
			if (itemDataResponse.getItemDataRequestStatus() == ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL ||
				itemDataResponse.getItemDataRequestStatus() == ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS)
			{
				Map<String, Item> itemData = itemDataResponse.getItemData();
				// Copies into a new map, which replaces all earlier prices.
				m_products = new HashMap<String, Item>(itemData);
				
				Set<String> unavailable = itemDataResponse.getUnavailableSkus();
				for (String sku : unavailable)
				{
					BFSDebug.w(LOG_TAG, "BFSAmazonIAPActivityAddon: Unable to fetch item data for " + sku);
				}
				
				// Item data has been received, clear the pending request set
				m_productInfoRequest = null;
			}
			else
			{
				// The pending set is left untouched here, so the request is sent again at the next
				// onStart.
				BFSDebug.w(LOG_TAG, "BFSAmazonIAPActivityAddon: Unable to fetch item data");
			}
		}
		
		@Override
		public void onPurchaseResponse(PurchaseResponse purchaseResponse)
		{
			// Responses whose request id was never stored are only logged, with no success or
			// failure callback.
			String productId = m_requestMap.get(purchaseResponse.getRequestId());
			if (productId == null || productId.length() == 0)
			{
				BFSDebug.d(LOG_TAG, "BFSAmazonIAPActivityAddon: Failed to look up product id for purchase response.");
			}
			else
			{
				// Removed before the status is handled, so each request id is resolved at most
				// once.
				m_requestMap.remove(purchaseResponse.getRequestId());
				if (purchaseResponse.getPurchaseRequestStatus() == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL)
				{
					BFSDebug.i(LOG_TAG, "BFSAmazonIAPActivityAddon: Successfully purchased product: " + productId);
					purchaseSuccessfulForProduct(productId);
					// Only a fresh purchase is recorded. ALREADY_ENTITLED reports success without
					// recording it again.
					recordPurchase(productId);
				}
				else if (purchaseResponse.getPurchaseRequestStatus() == PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED)
				{
					BFSDebug.i(LOG_TAG, "BFSAmazonIAPActivityAddon: Already purchased product: " + productId);
					purchaseSuccessfulForProduct(productId);
				}
				else
				{
					// Statuses other than FAILED and INVALID_SKU get no specific log line but
					// still lead to purchaseFailedForProduct.
					if (purchaseResponse.getPurchaseRequestStatus() == PurchaseResponse.PurchaseRequestStatus.FAILED)
					{
						BFSDebug.i(LOG_TAG, "BFSAmazonIAPActivityAddon: Failed to purchase product: " + productId);
					}
					else if (purchaseResponse.getPurchaseRequestStatus() == PurchaseResponse.PurchaseRequestStatus.INVALID_SKU)
					{
						BFSDebug.i(LOG_TAG, "BFSAmazonIAPActivityAddon: Purchase failed. Invalid product id : " + productId);
					}
					
					purchaseFailedForProduct(productId);
				}
			}
		}
	}
}
