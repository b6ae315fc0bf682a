// Stand-in for Amazon's in-app purchasing SDK (PurchasingManager). It sells nothing: every asked sku
// comes back unavailable and every purchase FAILED, delivered to the observer on the main thread.
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public final class PurchasingManager
{
	// Package-private so a test in this package can wrap the registered observer.
	static BasePurchasingObserver s_observer = null;

	public static void registerObserver(BasePurchasingObserver observer)
	{
		s_observer = observer;
	}

	public static String initiateItemDataRequest(Set<String> skus)
	{
		final String requestId = UUID.randomUUID().toString();
		final Set<String> unavailable = new LinkedHashSet<String>(skus);
		deliver(() -> s_observer.onItemDataResponse(new ItemDataResponse(requestId,
				ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS, new HashMap<String, Item>(), unavailable)));
		return requestId;
	}

	public static String initiatePurchaseRequest(String sku)
	{
		final String requestId = UUID.randomUUID().toString();
		deliver(() -> s_observer.onPurchaseResponse(new PurchaseResponse(requestId, PurchaseResponse.PurchaseRequestStatus.FAILED)));
		return requestId;
	}

	// The observer registered when the answer runs gets it.
	private static void deliver(final Runnable answer)
	{
		new Handler(Looper.getMainLooper()).post(() -> {
			if (s_observer != null)
				answer.run();
		});
	}
}
