/*
 * Holds the action names, extra keys, method names and bundle keys the billing classes exchange
 * with the market, plus two enums that turn the market's int codes into values.
 */
package com.eltanix.android.androidiab;

/**
 * Names and codes of the market's in-app billing (version 1).
 */
public class BFSIABConsts
{
	/**
	 * The market's response codes, in the order of their int values.
	 */
	public enum ResponseCode
	{
		RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR;

		/**
		 * Overloads the enum's valueOf(String) to map an int code by ordinal; any value outside 0
		 * to 6, for example 7 or -1, gives RESULT_ERROR.
		 */
		public static ResponseCode valueOf(int index)
		{
			ResponseCode[] values = values();
			return (index >= 0 && index < values.length) ? values[index] : RESULT_ERROR;
		}
	}

	/**
	 * The state of an order: 0 purchased, 1 canceled, 2 refunded.
	 */
	public enum PurchaseState
	{
		PURCHASED, CANCELED, REFUNDED;

		/**
		 * Maps an int state by ordinal: 2 gives REFUNDED, while -1, which BFSBillingService uses
		 * for a missing state, gives CANCELED.
		 */
		public static PurchaseState valueOf(int index)
		{
			PurchaseState[] values = values();
			// An unknown state never counts as a purchase.
			return (index >= 0 && index < values.length) ? values[index] : CANCELED;
		}
	}

	/**
	 * Bind action and package are used together to reach only the market's billing service.
	 */
	public static final String MARKET_BILLING_SERVICE_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
	public static final String MARKET_PACKAGE = "com.android.vending";

	// Broadcasts from the market
	public static final String ACTION_NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY";
	public static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
	public static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";

	// Extras of the broadcasts
	public static final String NOTIFICATION_ID = "notification_id";
	public static final String INAPP_SIGNED_DATA = "inapp_signed_data";
	public static final String INAPP_SIGNATURE = "inapp_signature";
	/**
	 * Matched against the REQUEST_ID the market returned in the bundle when the request was sent.
	 */
	public static final String INAPP_REQUEST_ID = "request_id";
	public static final String INAPP_RESPONSE_CODE = "response_code";

	// Request methods
	public static final String CHECK_BILLING_SUPPORTED = "CHECK_BILLING_SUPPORTED";
	public static final String REQUEST_PURCHASE = "REQUEST_PURCHASE";
	public static final String GET_PURCHASE_INFORMATION = "GET_PURCHASE_INFORMATION";
	public static final String CONFIRM_NOTIFICATIONS = "CONFIRM_NOTIFICATIONS";
	public static final String RESTORE_TRANSACTIONS = "RESTORE_TRANSACTIONS";

	// Request bundle keys
	public static final String BILLING_REQUEST_METHOD = "BILLING_REQUEST";
	/**
	 * BFSBillingService always sends 1 under this key.
	 */
	public static final String BILLING_REQUEST_API_VERSION = "API_VERSION";
	public static final String BILLING_REQUEST_PACKAGE_NAME = "PACKAGE_NAME";
	public static final String BILLING_REQUEST_ITEM_ID = "ITEM_ID";
	public static final String BILLING_REQUEST_DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";
	public static final String BILLING_REQUEST_NOTIFY_IDS = "NOTIFY_IDS";
	public static final String BILLING_REQUEST_NONCE = "NONCE";

	// Response bundle keys
	public static final String BILLING_RESPONSE_RESPONSE_CODE = "RESPONSE_CODE";
	public static final String BILLING_RESPONSE_PURCHASE_INTENT = "PURCHASE_INTENT";
	public static final String BILLING_RESPONSE_REQUEST_ID = "REQUEST_ID";
}
