/*
 * A concrete billing service that adds nothing to BFSBillingService.
 */
package com.eltanix.android.ninjumpdeluxe;

import com.eltanix.android.androidiab.BFSBillingService;

public class NinJumpBillingService extends BFSBillingService
{
    public NinJumpBillingService()
    {
        super();
    }
}
