package com.amazon.inapp.purchasing;

import java.util.ArrayList;
import java.util.List;

/** Test side: takes the stand-in's answers off the game's observer, so a test can answer as a paid store would. */
public final class PaidStore extends BasePurchasingObserver
{
    public final BasePurchasingObserver m_game = PurchasingManager.s_observer;
    public final List<Object> m_held = new ArrayList<Object>();

    private PaidStore()
    {
        super(null);
    }

    public static PaidStore intercept()
    {
        PaidStore store = new PaidStore();
        PurchasingManager.s_observer = store;
        return store;
    }

    public void release()
    {
        PurchasingManager.s_observer = m_game;
    }

    @Override
    public void onItemDataResponse(ItemDataResponse response)
    {
        m_held.add(response);
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response)
    {
        m_held.add(response);
    }
}
