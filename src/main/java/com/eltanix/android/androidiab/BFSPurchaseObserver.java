/*
 * Base for the app's billing callbacks. BFSResponseHandler posts each result through post, so the
 * abstract methods run on the main thread, and the buy page is launched from the activity given at
 * construction.
 */
package com.eltanix.android.androidiab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.os.Looper;

import com.eltanix.android.debug.BFSDebug;

/**
 * Receives the billing results on the main thread and starts the market's buy page from its
 * activity.
 */
public abstract class BFSPurchaseObserver
{
	private final Activity m_activity;
	/**
	 * Bound to the main looper whichever thread creates the observer.
	 */
	private final Handler m_handler = new Handler(Looper.getMainLooper());

	public BFSPurchaseObserver(Activity activity)
	{
		m_activity = activity;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(BFSIABConsts.PurchaseState purchaseState, String itemId, String orderId, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(BFSBillingService.RequestPurchase request, BFSIABConsts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BFSBillingService.RestoreTransactions request, BFSIABConsts.ResponseCode responseCode);

	void post(Runnable runnable)
	{
		m_handler.post(runnable);
	}

	void startBuyPageActivity(PendingIntent pendingIntent, Intent intent)
	{
		try
		{
			// The intent is the fill-in intent for the PendingIntent; the three zeros change no
			// intent flags.
			m_activity.startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0, 0);
		}
		catch (IntentSender.SendIntentException e)
		{
			BFSDebug.e("android_iab", "BFSPurchaseObserver: Unable to start the buy page", e);
		}
	}
}
