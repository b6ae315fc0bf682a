/*
 * Static bridge from BFSBillingService to at most one registered BFSPurchaseObserver. Each method
 * looks up the observer under the class lock, then posts a runnable to the observer's main-thread
 * handler, so callbacks arrive later and in the order they were posted. With no observer
 * registered, the result is logged and dropped.
 */
package com.eltanix.android.androidiab;

import android.app.PendingIntent;
import android.content.Intent;

import com.eltanix.android.debug.BFSDebug;

/**
 * Passes what the billing service learns to the registered observer, on the main thread.
 */
public class BFSResponseHandler
{
	/**
	 * The one observer; register replaces any earlier one.
	 */
	private static BFSPurchaseObserver s_purchaseObserver = null;

	public static synchronized void register(BFSPurchaseObserver observer)
	{
		s_purchaseObserver = observer;
	}

	public static synchronized void unregister(BFSPurchaseObserver observer)
	{
		// Compared by identity so an observer unregistering late cannot remove one registered
		// after it.
		if (s_purchaseObserver == observer)
		{
			s_purchaseObserver = null;
		}
	}

	private static synchronized BFSPurchaseObserver getObserver(String what)
	{
		if (s_purchaseObserver == null)
		{
			BFSDebug.w("android_iab", "BFSResponseHandler: No observer for " + what);
		}
		return s_purchaseObserver;
	}

	public static void checkBillingSupportedResponse(final boolean supported)
	{
		// The observer is captured before posting, so a runnable already posted still reaches it
		// even if it is unregistered before the runnable runs.
		final BFSPurchaseObserver observer = getObserver("billing supported");
		if (observer != null)
		{
			observer.post(new Runnable() {
				public void run()
				{
					observer.onBillingSupported(supported);
				}
			});
		}
	}

	public static void buyPageIntentResponse(final PendingIntent pendingIntent, final Intent intent)
	{
		final BFSPurchaseObserver observer = getObserver("buy page");
		if (observer != null)
		{
			observer.post(new Runnable() {
				public void run()
				{
					observer.startBuyPageActivity(pendingIntent, intent);
				}
			});
		}
	}

	/**
	 * Returns false when no observer takes the order, so it is not confirmed to the market.
	 */
	public static boolean purchaseResponse(final BFSIABConsts.PurchaseState purchaseState, final String productId, final String orderId, final long purchaseTime, final String developerPayload)
	{
		final BFSPurchaseObserver observer = getObserver("purchase state change");
		if (observer != null)
		{
			observer.post(new Runnable() {
				public void run()
				{
					observer.onPurchaseStateChange(purchaseState, productId, orderId, purchaseTime, developerPayload);
				}
			});
		}
		// True means only that the callback was posted; it may not have run yet.
		return (observer != null);
	}

	public static void responseCodeReceived(final BFSBillingService.RequestPurchase request, final BFSIABConsts.ResponseCode responseCode)
	{
		final BFSPurchaseObserver observer = getObserver("purchase response");
		if (observer != null)
		{
			observer.post(new Runnable() {
				public void run()
				{
					observer.onRequestPurchaseResponse(request, responseCode);
				}
			});
		}
	}

	public static void responseCodeReceived(final BFSBillingService.RestoreTransactions request, final BFSIABConsts.ResponseCode responseCode)
	{
		final BFSPurchaseObserver observer = getObserver("restore response");
		if (observer != null)
		{
			observer.post(new Runnable() {
				public void run()
				{
					observer.onRestoreTransactionsResponse(request, responseCode);
				}
			});
		}
	}
}
