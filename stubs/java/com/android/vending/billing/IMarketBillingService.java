// Stand-in for the market's in-app billing interface (Google Play, version 1): an in-process Binder stub only.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMarketBillingService extends IInterface
{
	Bundle sendBillingRequest(Bundle bundle) throws RemoteException;

	abstract class Stub extends Binder implements IMarketBillingService
	{
		private static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";

		public Stub()
		{
			attachInterface(this, DESCRIPTOR);
		}

		/** The market behind a binder of this process, or null (no binder, or not a market). */
		public static IMarketBillingService asInterface(IBinder binder)
		{
			IInterface local = (binder != null) ? binder.queryLocalInterface(DESCRIPTOR) : null;
			return (local instanceof IMarketBillingService) ? (IMarketBillingService) local : null;
		}

		@Override
		public IBinder asBinder()
		{
			return this;
		}
	}
}
