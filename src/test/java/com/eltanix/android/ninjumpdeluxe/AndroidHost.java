package com.eltanix.android.ninjumpdeluxe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.RelativeLayout;

import com.android.vending.billing.IMarketBillingService;
import com.android.vending.billing.MarketStandIn;
import com.eltanix.android.androidiab.BFSIABConsts;
import com.eltanix.android.engine.app.BFSRuntimeStore;
import com.mopub.mobileads.MoPubView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Does the host duties Robolectric leaves out, and no more: the billing service bindings, handing
 * the intents the billing receiver starts to the service, and the GL host's surface calls.
 */
public final class AndroidHost
{
    private static NinJumpBillingService s_billing = null;
    private static int s_startId = 0;

    /** Launches the game as Android would, with the stand-in market, and waits until it runs. */
    public static ActivityController<NinJumpActivity> launch()
    {
        return launch(new MarketStandIn(RuntimeEnvironment.getApplication()));
    }

    public static ActivityController<NinJumpActivity> launch(IMarketBillingService.Stub market)
    {
        return play(create(market));
    }

    /** Creates, starts and resumes the activity with the billing bindings in place. */
    public static ActivityController<NinJumpActivity> create(IMarketBillingService.Stub market)
    {
        Application app = RuntimeEnvironment.getApplication();
        // the device's own id, which the purchase server needs
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60708");
        s_billing = Robolectric.setupService(NinJumpBillingService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, NinJumpBillingService.class),
                new ComponentName(app, NinJumpBillingService.class), s_billing.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(BFSIABConsts.MARKET_BILLING_SERVICE_ACTION).setPackage(BFSIABConsts.MARKET_PACKAGE),
                new ComponentName(BFSIABConsts.MARKET_PACKAGE, "MarketBillingService"), market);

        return Robolectric.buildActivity(NinJumpActivity.class).setup();
    }

    /** Waits until the game view is up, then gives the engine its surface and a few frames. */
    public static ActivityController<NinJumpActivity> play(ActivityController<NinJumpActivity> controller)
    {
        final NinJumpActivity activity = controller.get();
        // the splash lasts 3 s of real time
        waitFor(() -> glView(activity) != null, "the game view");
        surfaceChanged();
        frames(3);
        return controller;
    }

    /** The GL host's surface change, as the first surface would give it. */
    public static void surfaceChanged()
    {
        BFSRuntimeStore.getEngineInstance().onSurfaceChanged(null, 800, 480);
        idle();
    }

    public static void frames(int count)
    {
        for (int i = 0; i < count; i++)
        {
            BFSRuntimeStore.getEngineInstance().onDrawFrame(null);
        }
        idle();
    }

    /** Runs the main looper and hands the services the receiver started to the billing service. */
    public static void idle()
    {
        Application app = RuntimeEnvironment.getApplication();
        boolean busy = true;
        while (busy)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            busy = started != null;
            if (busy && s_billing != null)
            {
                s_billing.onStartCommand(started, 0, ++s_startId);
            }
        }
    }

    /** Waits, running the main looper, until the condition holds (background threads post there). */
    public static void waitFor(BooleanSupplier condition, String what)
    {
        long end = System.currentTimeMillis() + 10000;
        idle();
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out waiting for " + what);
            }
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    public static GLSurfaceView glView(NinJumpActivity activity)
    {
        RelativeLayout layout = activity.getMainLayout();
        for (int i = 0; i < layout.getChildCount(); i++)
        {
            View child = layout.getChildAt(i);
            if (child instanceof GLSurfaceView)
            {
                return (GLSurfaceView) child;
            }
        }
        return null;
    }

    /** The banner view showing the given ad unit, or null. */
    public static MoPubView banner(NinJumpActivity activity, String adUnitId)
    {
        RelativeLayout layout = activity.getMainLayout();
        for (int i = 0; i < layout.getChildCount(); i++)
        {
            View child = layout.getChildAt(i);
            if (child instanceof MoPubView && adUnitId.equals(((MoPubView) child).getAdUnitId()))
            {
                return (MoPubView) child;
            }
        }
        return null;
    }

    /** What the stand-in engine reported it was called with, in order. */
    public static List<String> engineCalls()
    {
        List<String> calls = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("libgame"))
        {
            calls.add(item.msg);
        }
        return calls;
    }
}
