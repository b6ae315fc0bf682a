// Stand-in for Google Play's billing service (in-app billing version 1): a market where nobody pays.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Billing is supported; a purchase is accepted with a buy page, then its RESPONSE_CODE broadcast
 * says RESULT_USER_CANCELED; restores and other requests are accepted and answered RESULT_OK.
 * It never sends a purchase.
 */
public class MarketStandIn extends IMarketBillingService.Stub
{
	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final int RESULT_DEVELOPER_ERROR = 5;

	private final Context m_context;
	private final Handler m_mainHandler = new Handler(Looper.getMainLooper());
	private long m_nextRequestId = 1;

	public MarketStandIn(Context appContext)
	{
		m_context = appContext;
	}

	@Override
	public synchronized Bundle sendBillingRequest(Bundle request)
	{
		Bundle response = new Bundle();
		String method = request.getString("BILLING_REQUEST");
		String packageName = request.getString("PACKAGE_NAME");
		int code = RESULT_DEVELOPER_ERROR;
		if (request.getInt("API_VERSION") == 1 && packageName != null && method != null)
		{
			switch (method)
			{
				case "CHECK_BILLING_SUPPORTED":
					code = RESULT_OK;
					break;
				case "REQUEST_PURCHASE":
					String itemId = request.getString("ITEM_ID");
					if (itemId != null)
					{
						long id = accept(response, packageName, RESULT_USER_CANCELED);
						Intent buyPage = new Intent("com.android.vending.billing.BUY_PAGE").setPackage("com.android.vending").putExtra("ITEM_ID", itemId);
						response.putParcelable("PURCHASE_INTENT", PendingIntent.getActivity(m_context, (int) id, buyPage, PendingIntent.FLAG_IMMUTABLE));
						code = RESULT_OK;
					}
					break;
				case "RESTORE_TRANSACTIONS":
				case "GET_PURCHASE_INFORMATION":
					if (request.containsKey("NONCE"))
					{
						accept(response, packageName, RESULT_OK);
						code = RESULT_OK;
					}
					break;
				case "CONFIRM_NOTIFICATIONS":
					accept(response, packageName, RESULT_OK);
					code = RESULT_OK;
					break;
				default:
					break;
			}
		}
		response.putInt("RESPONSE_CODE", code);
		return response;
	}

	/** Gives the request an id and broadcasts its final response code once this call has returned. */
	private long accept(Bundle response, String packageName, int finalCode)
	{
		long id = m_nextRequestId++;
		response.putLong("REQUEST_ID", id);
		final Intent broadcast = new Intent("com.android.vending.billing.RESPONSE_CODE").setPackage(packageName)
				.putExtra("request_id", id).putExtra("response_code", finalCode);
		m_mainHandler.post(() -> m_context.sendBroadcast(broadcast));
		return id;
	}
}
