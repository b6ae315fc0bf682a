/*
 * Forwards the market's three billing broadcasts to a started service whose class a subclass
 * supplies. Every extra is copied, so the service sees the broadcast's data unchanged, and any
 * other action is only logged.
 */
package com.eltanix.android.androidiab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.eltanix.android.debug.BFSDebug;

/**
 * Hands the market's billing broadcasts, with their extras, to the billing service.
 */
public abstract class BFSBillingReceiver extends BroadcastReceiver
{
	/**
	 * Subclasses name the service that handles the forwarded broadcasts.
	 */
	protected abstract Class getServiceClass();

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if (BFSIABConsts.ACTION_NOTIFY.equals(action) || BFSIABConsts.ACTION_RESPONSE_CODE.equals(action)
				|| BFSIABConsts.ACTION_PURCHASE_STATE_CHANGED.equals(action))
		{
			// The new intent keeps the broadcast's action, which the billing service's
			// onStartCommand switches on.
			Intent service = new Intent(action);
			service.setClass(context, getServiceClass());
			service.putExtras(intent);
			context.startService(service);
		}
		else
		{
			BFSDebug.w("android_iab", "BFSBillingReceiver: Unexpected action: " + action);
		}
	}
}
