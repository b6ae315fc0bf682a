/*
 * Gives the inherited billing receiver NinJumpBillingService as the service class it uses.
 */
package com.eltanix.android.ninjumpdeluxe;

import com.eltanix.android.androidiab.BFSBillingReceiver;

public class NinJumpBillingReceiver extends BFSBillingReceiver
{
    @Override
    protected Class getServiceClass() {
        return NinJumpBillingService.class;
    }
}
