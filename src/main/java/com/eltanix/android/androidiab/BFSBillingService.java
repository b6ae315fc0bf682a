/*
 * Talks to the market's billing interface over a bound connection and turns its answers into calls
 * on BFSResponseHandler. Each request type is a BillingRequest: runRequest sends it at once when
 * the market interface is held, otherwise queues it in m_pendingRequests and binds, and
 * onServiceConnected drains that queue. Requests the market answers later stay in m_sentRequests
 * under their request id until onStartCommand receives the matching RESPONSE_CODE broadcast.
 * Purchase data arrives as PURCHASE_STATE_CHANGED, is checked against m_publicKey and a nonce from
 * m_knownNonces, handed on, then confirmed with CONFIRM_NOTIFICATIONS. setPublicKey must be called
 * before purchase data arrives, or all of it is dropped.
 */
package com.eltanix.android.androidiab;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;
import com.eltanix.android.debug.BFSDebug;
import com.eltanix.android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends billing requests to the market's billing service and handles the market's broadcasts that
 * the billing receiver hands over through onStartCommand.
 */
public class BFSBillingService extends Service implements ServiceConnection
{
	/**
	 * Null until onServiceConnected, and set back to null on disconnect, unbind or a
	 * RemoteException; runRequest uses it to choose between sending now and queueing.
	 */
	private IMarketBillingService m_market = null;
	/** True from bindService until unbind, also while the connection is still on its way. */
	private boolean m_bound = false;
	private String m_publicKey = null;
	/**
	 * Returned by onBind so code in the same process can reach this service object through
	 * getService.
	 */
	private final IBinder m_binder = new LocalBinder();
	/** Requests waiting for the market connection. */
	private final LinkedList<BillingRequest> m_pendingRequests = new LinkedList<BillingRequest>();
	/** Sent requests by the market's request id, until their RESPONSE_CODE arrives. */
	private final HashMap<Long, BillingRequest> m_sentRequests = new HashMap<Long, BillingRequest>();
	/** Nonces of requests whose signed data has not come back yet. */
	private final HashSet<Long> m_knownNonces = new HashSet<Long>();
	/**
	 * Source of the nonces that tie signed purchase data to a request of this service.
	 */
	private final SecureRandom m_random = new SecureRandom();

	public class LocalBinder extends Binder
	{
		public BFSBillingService getService()
		{
			return BFSBillingService.this;
		}
	}

	abstract class BillingRequest
	{
		/**
		 * Sends the request now, or queues it and binds the market. False when it cannot be sent.
		 */
		boolean runRequest()
		{
			if (m_market != null)
			{
				return runIfConnected();
			}
			// m_bound is checked first so a request made while binding is still under way joins
			// the queue instead of binding again; true here means only that the request is queued,
			// not that it was sent.
			if (m_bound || bindToMarketBillingService())
			{
				m_pendingRequests.add(this);
				return true;
			}
			return false;
		}

		boolean runIfConnected()
		{
			try
			{
				// run returns -1 for requests that are already finished or were refused at once,
				// so only requests still waiting for a RESPONSE_CODE broadcast are kept.
				long requestId = run();
				if (requestId >= 0)
				{
					m_sentRequests.put(requestId, this);
				}
				return true;
			}
			catch (RemoteException e)
			{
				BFSDebug.w("android_iab", "BFSBillingService: Market connection lost", e);
				// With the interface dropped, the next runRequest queues its request instead of
				// sending; this request is not retried and the caller gets false.
				m_market = null;
			}
			return false;
		}

		Bundle makeRequestBundle(String method)
		{
			Bundle request = new Bundle();
			request.putString(BFSIABConsts.BILLING_REQUEST_METHOD, method);
			// Every request carries the billing method, API version 1 and this app's package name.
			request.putInt(BFSIABConsts.BILLING_REQUEST_API_VERSION, 1);
			request.putString(BFSIABConsts.BILLING_REQUEST_PACKAGE_NAME, getPackageName());
			return request;
		}

		BFSIABConsts.ResponseCode send(Bundle request, Bundle[] response) throws RemoteException
		{
			response[0] = m_market.sendBillingRequest(request);
			// A missing response code counts as RESULT_ERROR, as does any int outside the enum,
			// through ResponseCode.valueOf(int).
			BFSIABConsts.ResponseCode code = BFSIABConsts.ResponseCode.valueOf(response[0].getInt(BFSIABConsts.BILLING_RESPONSE_RESPONSE_CODE, BFSIABConsts.ResponseCode.RESULT_ERROR.ordinal()));
			BFSDebug.d("android_iab", "BFSBillingService: " + request.getString(BFSIABConsts.BILLING_REQUEST_METHOD) + " -> " + code);
			return code;
		}

		/**
		 * Sends a request the market answers later with a RESPONSE_CODE broadcast. Returns its
		 * request id, or -1 when the market refused it at once (then handled here).
		 */
		long sendForLaterResponse(Bundle request) throws RemoteException
		{
			// A one-element array lets send hand back the whole response bundle along with the
			// parsed code.
			Bundle[] response = new Bundle[1];
			BFSIABConsts.ResponseCode code = send(request, response);
			if (code != BFSIABConsts.ResponseCode.RESULT_OK)
			{
				// A refusal never gets a RESPONSE_CODE broadcast, so the request's own handler
				// runs here, for example to drop its nonce.
				responseCodeReceived(code);
				return -1;
			}
			// Read only after RESULT_OK; -1 when the bundle holds no id, which keeps the request
			// out of m_sentRequests.
			return response[0].getLong(BFSIABConsts.BILLING_RESPONSE_REQUEST_ID, -1);
		}

		/** Sends the request; returns the market's request id or -1. */
		abstract long run() throws RemoteException;

		/**
		 * Default for requests whose later answer needs no handling.
		 */
		void responseCodeReceived(BFSIABConsts.ResponseCode responseCode)
		{
		}
	}

	class CheckBillingSupported extends BillingRequest
	{
		@Override
		long run() throws RemoteException
		{
			// The market answers this method in the returned bundle, so the result is passed on at
			// once, and -1 keeps the request out of m_sentRequests.
			responseCodeReceived(send(makeRequestBundle(BFSIABConsts.CHECK_BILLING_SUPPORTED), new Bundle[1]));
			return -1;
		}

		@Override
		void responseCodeReceived(BFSIABConsts.ResponseCode responseCode)
		{
			BFSResponseHandler.checkBillingSupportedResponse(responseCode == BFSIABConsts.ResponseCode.RESULT_OK);
		}
	}

	public class RequestPurchase extends BillingRequest
	{
		public final String mProductId;
		private final String m_developerPayload;

		RequestPurchase(String productId, String developerPayload)
		{
			mProductId = productId;
			m_developerPayload = developerPayload;
		}

		@Override
		long run() throws RemoteException
		{
			Bundle request = makeRequestBundle(BFSIABConsts.REQUEST_PURCHASE);
			request.putString(BFSIABConsts.BILLING_REQUEST_ITEM_ID, mProductId);
			if (m_developerPayload != null)
			{
				request.putString(BFSIABConsts.BILLING_REQUEST_DEVELOPER_PAYLOAD, m_developerPayload);
			}
			Bundle[] response = new Bundle[1];
			BFSIABConsts.ResponseCode code = send(request, response);
			PendingIntent pendingIntent = response[0].getParcelable(BFSIABConsts.BILLING_RESPONSE_PURCHASE_INTENT);
			// A RESULT_OK without a PendingIntent is reported as RESULT_ERROR, so the observer
			// always gets a failure code on this path.
			if (code != BFSIABConsts.ResponseCode.RESULT_OK || pendingIntent == null)
			{
				responseCodeReceived(code != BFSIABConsts.ResponseCode.RESULT_OK ? code : BFSIABConsts.ResponseCode.RESULT_ERROR);
				return -1;
			}
			// The buy page opens on the observer's activity; the purchase's outcome comes later as
			// a RESPONSE_CODE broadcast for the returned request id.
			BFSResponseHandler.buyPageIntentResponse(pendingIntent, new Intent());
			return response[0].getLong(BFSIABConsts.BILLING_RESPONSE_REQUEST_ID, -1);
		}

		@Override
		void responseCodeReceived(BFSIABConsts.ResponseCode responseCode)
		{
			BFSResponseHandler.responseCodeReceived(this, responseCode);
		}
	}

	public class RestoreTransactions extends BillingRequest
	{
		private long m_nonce;

		@Override
		long run() throws RemoteException
		{
			// The nonce is recorded before sending; it leaves m_knownNonces when the market
			// refuses the request or when signed data carrying it passes verify.
			m_nonce = generateNonce();
			Bundle request = makeRequestBundle(BFSIABConsts.RESTORE_TRANSACTIONS);
			request.putLong(BFSIABConsts.BILLING_REQUEST_NONCE, m_nonce);
			return sendForLaterResponse(request);
		}

		@Override
		void responseCodeReceived(BFSIABConsts.ResponseCode responseCode)
		{
			if (responseCode != BFSIABConsts.ResponseCode.RESULT_OK)
			{
				// A failed request brings no signed data, so its nonce is dropped rather than left
				// in the set.
				m_knownNonces.remove(m_nonce);
			}
			BFSResponseHandler.responseCodeReceived(this, responseCode);
		}
	}

	class GetPurchaseInformation extends BillingRequest
	{
		private final String[] m_notifyIds;
		private long m_nonce;

		GetPurchaseInformation(String[] notifyIds)
		{
			m_notifyIds = notifyIds;
		}

		@Override
		long run() throws RemoteException
		{
			m_nonce = generateNonce();
			Bundle request = makeRequestBundle(BFSIABConsts.GET_PURCHASE_INFORMATION);
			request.putLong(BFSIABConsts.BILLING_REQUEST_NONCE, m_nonce);
			request.putStringArray(BFSIABConsts.BILLING_REQUEST_NOTIFY_IDS, m_notifyIds);
			return sendForLaterResponse(request);
		}

		@Override
		void responseCodeReceived(BFSIABConsts.ResponseCode responseCode)
		{
			if (responseCode != BFSIABConsts.ResponseCode.RESULT_OK)
			{
				m_knownNonces.remove(m_nonce);
			}
		}
	}

	class ConfirmNotifications extends BillingRequest
	{
		private final String[] m_notifyIds;

		ConfirmNotifications(String[] notifyIds)
		{
			m_notifyIds = notifyIds;
		}

		@Override
		long run() throws RemoteException
		{
			Bundle request = makeRequestBundle(BFSIABConsts.CONFIRM_NOTIFICATIONS);
			request.putStringArray(BFSIABConsts.BILLING_REQUEST_NOTIFY_IDS, m_notifyIds);
			// Its RESPONSE_CODE needs no handling, as this class keeps the default
			// responseCodeReceived.
			return sendForLaterResponse(request);
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return m_binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent leads to no action.
		String action = (intent != null) ? intent.getAction() : null;
		if (BFSIABConsts.ACTION_NOTIFY.equals(action))
		{
			// A notification carries only an id; the purchase data is fetched with
			// GET_PURCHASE_INFORMATION and arrives as PURCHASE_STATE_CHANGED.
			new GetPurchaseInformation(new String[] { intent.getStringExtra(BFSIABConsts.NOTIFICATION_ID) }).runRequest();
		}
		else if (BFSIABConsts.ACTION_PURCHASE_STATE_CHANGED.equals(action))
		{
			purchaseStateChanged(intent.getStringExtra(BFSIABConsts.INAPP_SIGNED_DATA), intent.getStringExtra(BFSIABConsts.INAPP_SIGNATURE));
		}
		else if (BFSIABConsts.ACTION_RESPONSE_CODE.equals(action))
		{
			long requestId = intent.getLongExtra(BFSIABConsts.INAPP_REQUEST_ID, -1);
			BFSIABConsts.ResponseCode code = BFSIABConsts.ResponseCode.valueOf(intent.getIntExtra(BFSIABConsts.INAPP_RESPONSE_CODE, BFSIABConsts.ResponseCode.RESULT_ERROR.ordinal()));
			// remove both finds the request and forgets it, so a repeated broadcast for the same
			// id is logged as unknown.
			BillingRequest request = m_sentRequests.remove(requestId);
			if (request != null)
			{
				request.responseCodeReceived(code);
			}
			else
			{
				BFSDebug.w("android_iab", "BFSBillingService: Response for unknown request " + requestId);
			}
		}
		// If the system kills the service, it is not restarted until a new start request comes.
		return START_NOT_STICKY;
	}

	public void setPublicKey(String publicKey)
	{
		m_publicKey = publicKey;
	}

	public boolean checkBillingSupported()
	{
		// Like the other public request methods, returns true when the request was sent or queued,
		// false when binding or the market call failed.
		return new CheckBillingSupported().runRequest();
	}

	public boolean requestPurchase(String productId, String developerPayload)
	{
		return new RequestPurchase(productId, developerPayload).runRequest();
	}

	public boolean restoreTransactions()
	{
		return new RestoreTransactions().runRequest();
	}

	public void unbind()
	{
		if (m_bound)
		{
			try
			{
				// unbindService throws IllegalArgumentException when the connection is not
				// registered; ignoring it lets unbind be called in any state.
				unbindService(this);
			}
			catch (IllegalArgumentException e)
			{
				// Not bound any more.
			}
			m_bound = false;
		}
		// Cleared even when not bound, so the next request binds again.
		m_market = null;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service)
	{
		m_market = IMarketBillingService.Stub.asInterface(service);
		if (m_market == null)
		{
			// No market: the waiting requests are answered as not sent.
			BFSDebug.w("android_iab", "BFSBillingService: No market billing service");
			unbind();
			while (!m_pendingRequests.isEmpty())
			{
				m_pendingRequests.removeFirst().responseCodeReceived(BFSIABConsts.ResponseCode.RESULT_SERVICE_UNAVAILABLE);
			}
			return;
		}
		// runIfConnected sets m_market to null on a RemoteException, which stops this loop and
		// leaves the remaining requests queued.
		while (!m_pendingRequests.isEmpty() && m_market != null)
		{
			m_pendingRequests.removeFirst().runIfConnected();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		BFSDebug.w("android_iab", "BFSBillingService: Market billing service disconnected");
		// Later requests are queued; m_bound stays true, so runRequest does not bind again while
		// the binding is still registered.
		m_market = null;
	}

	private boolean bindToMarketBillingService()
	{
		try
		{
			// setPackage limits the bind to the market's own package.
			Intent intent = new Intent(BFSIABConsts.MARKET_BILLING_SERVICE_ACTION).setPackage(BFSIABConsts.MARKET_PACKAGE);
			m_bound = bindService(intent, this, Context.BIND_AUTO_CREATE);
		}
		catch (SecurityException e)
		{
			BFSDebug.e("android_iab", "BFSBillingService: Not allowed to bind the market", e);
		}
		// Stays false when bindService refused or threw.
		return m_bound;
	}

	private long generateNonce()
	{
		long nonce = m_random.nextLong();
		m_knownNonces.add(nonce);
		return nonce;
	}

	/**
	 * Passes on the orders of signed data that passes the signature and nonce check, then confirms
	 * their notifications. Anything else is dropped.
	 */
	private void purchaseStateChanged(String signedData, String signature)
	{
		JSONArray orders = verify(signedData, signature);
		if (orders == null)
		{
			BFSDebug.w("android_iab", "BFSBillingService: Purchase data failed the check, dropped");
			return;
		}
		ArrayList<String> notifyIds = new ArrayList<String>();
		// Each order is handed on separately; entries that are not JSON objects are skipped.
		for (int i = 0; i < orders.length(); i++)
		{
			JSONObject order = orders.optJSONObject(i);
			if (order == null)
			{
				continue;
			}
			// A missing or out-of-range purchaseState maps to CANCELED through
			// PurchaseState.valueOf(int).
			boolean taken = BFSResponseHandler.purchaseResponse(BFSIABConsts.PurchaseState.valueOf(order.optInt("purchaseState", -1)), order.optString("productId"),
					order.optString("orderId"), order.optLong("purchaseTime"), order.optString("developerPayload", null));
			String notifyId = order.optString("notificationId", null);
			// Only orders an observer took are confirmed; the others stay unconfirmed at the
			// market.
			if (taken && notifyId != null)
			{
				notifyIds.add(notifyId);
			}
		}
		if (!notifyIds.isEmpty())
		{
			new ConfirmNotifications(notifyIds.toArray(new String[notifyIds.size()])).runRequest();
		}
	}

	private JSONArray verify(String signedData, String signature)
	{
		if (signedData == null || signature == null || m_publicKey == null || m_publicKey.length() == 0)
		{
			return null;
		}
		try
		{
			// The key is Base64 X.509 data for an RSA public key, decoded again on every call.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(m_publicKey)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// The signature covers the UTF-8 bytes of the JSON text as received, so the text is
			// parsed only after it verifies.
			sig.update(signedData.getBytes("UTF-8"));
			if (!sig.verify(Base64.decode(signature)))
			{
				BFSDebug.w("android_iab", "BFSBillingService: Signature does not match");
				return null;
			}
			JSONObject data = new JSONObject(signedData);
			// remove makes each nonce good for one verified message: data sent again with the same
			// nonce fails here the second time.
			if (!m_knownNonces.remove(data.optLong("nonce")))
			{
				BFSDebug.w("android_iab", "BFSBillingService: Unknown nonce");
				return null;
			}
			JSONArray orders = data.optJSONArray("orders");
			// Verified data without orders yields an empty array, so purchaseStateChanged confirms
			// nothing.
			return (orders != null) ? orders : new JSONArray();
		}
		catch (Exception e)
		{
			// Any failure, such as bad Base64, an unknown algorithm or malformed JSON, counts as a
			// failed check.
			BFSDebug.w("android_iab", "BFSBillingService: Unable to check purchase data", e);
			return null;
		}
	}
}
