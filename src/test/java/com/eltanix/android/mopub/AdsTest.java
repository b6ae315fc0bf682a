/*
 * Robolectric tests that launch the game activity through AndroidHost and check its ad, analytics,
 * sound and install-tracking addons by what they leave behind: banner visibility and layout rules,
 * notifications from the interstitial addon, async callbacks in the engine's call log, and
 * messages logged under each library's tag. Each test stores its controller in m_controller and
 * gets notification lists from published, so tearDown can unsubscribe every listener and pause,
 * stop and destroy the activity. Engine answers are measured by taking engineCalls().size() before
 * an action and passing it to callbacksSince afterwards.
 */
package com.eltanix.android.mopub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import com.android.vending.billing.MarketStandIn;
import com.eltanix.android.analytics.BFSAnalytics;
import com.eltanix.android.analytics.BFSLogCatAnalyticsProvider;
import com.eltanix.android.engine.app.BFSActivityAddon.AddonType;
import com.eltanix.android.engine.app.BFSEngineActivity;
import com.eltanix.android.engine.app.addons.BFSBannerAdActivityAddon;
import com.eltanix.android.engine.app.addons.BFSInterstitialAdActivityAddon;
import com.eltanix.android.engine.app.notification.BFSNotificationCenter;
import com.eltanix.android.engine.app.notification.BFSNotificationSubscriber;
import com.eltanix.android.ninjumpdeluxe.AndroidHost;
import com.eltanix.android.ninjumpdeluxe.BridgeDelegate;
import com.eltanix.android.ninjumpdeluxe.NinJumpActivity;
import com.eltanix.android.ninjumpdeluxe.NinJumpApplication;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** J5, J6 (ads), J21 (analytics), J22 (Google Analytics), J23 (sound device), J24 (install tracking). */
@RunWith(RobolectricTestRunner.class)
public class AdsTest
{
    /**
     * Ad unit id of the gameplay interstitial. It is used to look up the MoPubInterstitial and to
     * match its destroy and load log messages.
     */
    private static final String GAMEPLAY_INTERSTITIAL = "mopub-interstitial-gameplay-phone";

    /**
     * Stays null until a test launches. A test that destroys its activity itself resets this to
     * null, so tearDown does not drive that controller's lifecycle a second time.
     */
    private ActivityController<NinJumpActivity> m_controller = null;
    /**
     * Holds every subscriber made by published, so tearDown can remove each one from the
     * notification center after the test.
     */
    private final List<BFSNotificationSubscriber> m_subscribers = new ArrayList<BFSNotificationSubscriber>();

    @After
    public void tearDown()
    {
        // Subscribers go first, so no test's list records notifications raised while the activity
        // is being torn down.
        for (BFSNotificationSubscriber subscriber : m_subscribers)
        {
            BFSNotificationCenter.getInstance().unsubscribe(subscriber);
        }
        if (m_controller != null)
        {
            m_controller.pause().stop().destroy();
        }
    }

    /** The tags published under the notification from now on. */
    private List<Object> published(String notification)
    {
        // The callback fills this list and it is returned live. The caller therefore sees, in
        // delivery order, only tags published after the call; type and extra are dropped.
        final List<Object> tags = new ArrayList<Object>();
        BFSNotificationSubscriber subscriber = new BFSNotificationSubscriber() {
            public void onEvent(String type, Object tag, Object extra)
            {
                tags.add(tag);
            }
        };
        m_subscribers.add(subscriber);
        BFSNotificationCenter.getInstance().subscribe(notification, subscriber);
        return tags;
    }

    /**
     * Builds a fresh copy of the messages logged under the tag, in order. A test can take its size
     * before an action and index from there afterwards.
     */
    private static List<String> logs(String tag)
    {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
        {
            messages.add(item.msg);
        }
        return messages;
    }

    /** The engine's callbacks since the given count of engine calls. */
    private static List<String> callbacksSince(int from)
    {
        // Draws one frame and runs the looper before the log is read; the tests expect an engine
        // answer to appear only after this.
        AndroidHost.frames(1);
        List<String> callbacks = new ArrayList<String>();
        // Keeps the calls from index from to the end, and only those that start with
        // nativeOnAsyncCallback. For example, 40 calls before an action and 43 after leaves the
        // last three, minus any other engine calls among them.
        for (String call : AndroidHost.engineCalls().subList(from, AndroidHost.engineCalls().size()))
        {
            if (call.startsWith("nativeOnAsyncCallback"))
            {
                callbacks.add(call);
            }
        }
        return callbacks;
    }

    @Test
    public void bannersAreShownHiddenPausedAndResumedByTheEngine()
    {
        // launch returns only once the GL view is up, and both banner views already exist by then.
        m_controller = AndroidHost.launch();
        NinJumpActivity activity = m_controller.get();
        MoPubView mainMenu = AndroidHost.banner(activity, "mopub-banner-main-menu-phone");
        MoPubView gameplay = AndroidHost.banner(activity, "mopub-banner-gameplay-phone");
        assertEquals(View.VISIBLE, mainMenu.getVisibility());
        assertEquals(View.GONE, gameplay.getVisibility());
        // The main menu banner is pinned to the bottom of the layout and the gameplay banner to
        // the top.
        assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) mainMenu.getLayoutParams()).getRule(RelativeLayout.ALIGN_PARENT_BOTTOM));
        assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) gameplay.getLayoutParams()).getRule(RelativeLayout.ALIGN_PARENT_TOP));
        // A higher child index means it was added after the GL view, so it is drawn over it.
        assertTrue("above the GL view", activity.getMainLayout().indexOfChild(gameplay) > activity.getMainLayout().indexOfChild(AndroidHost.glView(activity)));

        BridgeDelegate.showAdForTag("gameplay");
        BridgeDelegate.hideAdForTag("main_menu");
        // An unknown tag must neither throw nor change either banner.
        BridgeDelegate.showAdForTag("unknown");
        assertEquals(View.VISIBLE, gameplay.getVisibility());
        assertEquals(View.GONE, mainMenu.getVisibility());

        // a paused banner stays paused over the activity's pause and resume; the others restart
        BridgeDelegate.pauseAdWithTag("gameplay");
        // The activity's pause stops autorefresh on every banner. Its resume restarts only those
        // the engine has not paused itself.
        m_controller.pause();
        assertFalse(mainMenu.getAutorefreshEnabled());
        m_controller.resume();
        assertTrue(mainMenu.getAutorefreshEnabled());
        assertFalse(gameplay.getAutorefreshEnabled());
        BridgeDelegate.resumeAdWithTag("gameplay");
        assertTrue(gameplay.getAutorefreshEnabled());

        BridgeDelegate.showAdForTag("main_menu");
        // Hides every banner whatever its tag, including one just shown.
        BridgeDelegate.hideBannerAds();
        assertEquals(View.GONE, mainMenu.getVisibility());
        assertEquals(View.GONE, gameplay.getVisibility());
    }

    @Test
    public void delayedShowWaitsAndUnregisteringRemovesTheAds()
    {
        m_controller = AndroidHost.launch();
        NinJumpActivity activity = m_controller.get();
        BFSBannerAdActivityAddon banners = (BFSBannerAdActivityAddon) activity.getFirstAddonWithType(AddonType.BannerAds);
        MoPubView gameplay = AndroidHost.banner(activity, "mopub-banner-gameplay-phone");
        // Delay of 5000 ms. After 4900 ms of looper time it is still hidden; the further 100 ms
        // reaches 5000 and shows it.
        banners.showAdWithTagDelayed("gameplay", 5000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertEquals(View.GONE, gameplay.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.VISIBLE, gameplay.getVisibility());

        // a hide drops a pending delayed show
        banners.hideAdWithTag("gameplay");
        banners.showAdWithTagDelayed("gameplay", 5000);
        // This hide comes after the delayed show, so 6 s, past the 5 s delay, passes without the
        // banner appearing.
        banners.hideAdWithTag("gameplay");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(View.GONE, gameplay.getVisibility());

        // as the ad buyout does: views and interstitials go, the engine still gets its answer
        activity.unregisterAddonsWithType(AddonType.BannerAds);
        activity.unregisterAddonsWithType(AddonType.InterstitialAds);
        for (int i = 0; i < activity.getMainLayout().getChildCount(); i++)
        {
            assertFalse(activity.getMainLayout().getChildAt(i) instanceof MoPubView);
        }
        assertTrue(logs("MoPubInterstitial").containsAll(List.of("destroy(" + GAMEPLAY_INTERSTITIAL + ")", "destroy(mopub-interstitial-startup-phone)")));
        // Counted after the removal, so only the calls the next two requests cause are checked.
        int from = AndroidHost.engineCalls().size();
        BridgeDelegate.showAdForTag("main_menu");
        // With no addon registered, the interstitial request is still answered with its id 9, its
        // tag and an empty last field.
        BridgeDelegate.showInterstitialAdForTag("9", "gameplay_interstitial");
        assertEquals(List.of("nativeOnAsyncCallback(9, gameplay_interstitial, )"), callbacksSince(from));
    }

    @Test
    public void gameplayInterstitialAnswersTheEngineOnceWhetherOrNotItShows()
    {
        m_controller = AndroidHost.launch();
        // Only the first argument is kept, so this records the tag of each interstitial about to
        // show.
        List<Object> willShow = published(BFSInterstitialAdActivityAddon.NOTIFICATION_INTERSTITIAL_AD_WILL_SHOW);
        int from = AndroidHost.engineCalls().size();

        // the stand-in has no fill: answered at once, and an unknown tag too
        BridgeDelegate.showInterstitialAdForTag("1", "gameplay_interstitial");
        // A tag with no interstitial is answered at once, in request order after the first.
        BridgeDelegate.showInterstitialAdForTag("2", "unknown");
        assertEquals(List.of("nativeOnAsyncCallback(1, gameplay_interstitial, )", "nativeOnAsyncCallback(2, unknown, )"), callbacksSince(from));
        assertTrue(willShow.isEmpty());

        // loaded: "will show", and the answer only when the network reports it shown
        MoPubInterstitial interstitial = MoPubInterstitial.findByAdUnitId(GAMEPLAY_INTERSTITIAL);
        // The listener the addon registered, used here to play the network's load, show, dismiss
        // and failure events by hand.
        MoPubInterstitial.InterstitialAdListener network = interstitial.getInterstitialAdListener();
        network.onInterstitialLoaded(interstitial);
        // Taken again after the load, so earlier answers are not counted.
        from = AndroidHost.engineCalls().size();
        BridgeDelegate.showInterstitialAdForTag("3", "gameplay_interstitial");
        assertEquals(List.of("gameplay_interstitial"), willShow);
        // While the ad is showing, the engine has had no answer yet.
        assertEquals(List.of(), callbacksSince(from));
        network.onInterstitialShown(interstitial);
        assertEquals(List.of("nativeOnAsyncCallback(3, gameplay_interstitial, )"), callbacksSince(from));

        // dismissed: precaching loads it again
        int loads = logs("MoPubInterstitial").size();
        network.onInterstitialDismissed(interstitial);
        assertEquals("load(" + GAMEPLAY_INTERSTITIAL + ")", logs("MoPubInterstitial").get(loads));

        // loaded, then the network fails to show it: still one answer
        AndroidHost.idle();
        network.onInterstitialLoaded(interstitial);
        from = AndroidHost.engineCalls().size();
        BridgeDelegate.showInterstitialAdForTag("4", "gameplay_interstitial");
        // A show request followed by a failure still produces exactly one answer, with id 4.
        network.onInterstitialFailed(interstitial, "expired");
        assertEquals(List.of("nativeOnAsyncCallback(4, gameplay_interstitial, )"), callbacksSince(from));
    }

    @Test
    public void startupInterstitialOnTheThirdLaunchIsShownWhenReadyElseTheGameStarts() throws Exception
    {
        NinJumpApplication app = (NinJumpApplication) RuntimeEnvironment.getApplication();
        // Sets the stored launch count to 3, and commit writes it before the launch reads it. The
        // first launch has nothing loaded, so it publishes one will-not-show for the startup tag.
        app.getApplicationPreferences().edit().putInt("pref_launch_count", 3).commit();
        List<Object> willNotShow = published(BFSInterstitialAdActivityAddon.NOTIFICATION_INTERSTITIAL_AD_WILL_NOT_SHOW);
        List<Object> willShow = published(BFSInterstitialAdActivityAddon.NOTIFICATION_INTERSTITIAL_AD_WILL_SHOW);
        m_controller = AndroidHost.launch();
        assertEquals(List.of("startup_interstitial"), willNotShow);
        m_controller.pause().stop().destroy();
        m_controller = null;

        // loaded during the splash: shown, and the game starts when the player comes back from it
        Field splash = BFSEngineActivity.class.getDeclaredField("m_initialPresentation");
        splash.setAccessible(true);
        splash.set(null, true);
        // create without play leaves the activity at the splash while the interstitial is marked
        // loaded.
        m_controller = AndroidHost.create(new MarketStandIn(app));
        AndroidHost.idle();
        MoPubInterstitial interstitial = MoPubInterstitial.findByAdUnitId("mopub-interstitial-startup-phone");
        interstitial.getInterstitialAdListener().onInterstitialLoaded(interstitial);
        // Polls in real time for up to 10 s, running the looper between checks.
        AndroidHost.waitFor(() -> !willShow.isEmpty(), "the startup interstitial");
        // No GL view while the ad is up, which means the game has not started.
        assertNull(AndroidHost.glView(m_controller.get()));
        interstitial.getInterstitialAdListener().onInterstitialShown(interstitial);
        // A pause and resume act as the player returning from the ad; play then waits for the game
        // view.
        m_controller.pause().resume();
        AndroidHost.play(m_controller);
        assertEquals(List.of("startup_interstitial"), willShow);
        // Still one will-not-show, from the first launch only.
        assertEquals(1, willNotShow.size());
    }

    @Test
    public void analyticsReachFlurryQueuedUntilASessionOpens()
    {
        m_controller = AndroidHost.launch();
        List<String> flurry = logs("FlurryAgent");
        // The session opens first, then a SESSION_START event follows with its parameters.
        assertEquals("onStartSession(FLURRYPLACEHOLDERKEY0000)", flurry.get(0));
        assertTrue(flurry.get(1).startsWith("onEvent(SESSION_START, {"));

        // Stopping the activity ends the session; that is message 2.
        m_controller.pause().stop();
        assertEquals("onEndSession()", logs("FlurryAgent").get(2));
        BFSAnalytics.newEvent("PURCHASE_REQUEST").addParameter("PRODUCT_ID", "coin_pack").send();
        BFSAnalytics.newEvent("PURCHASE_SUCCESS").addParameter("PRODUCT_ID", "coin_pack").send();
        // Events sent with no open session are held, so the log still has 3 entries.
        assertEquals(3, logs("FlurryAgent").size());
        m_controller.start().resume();
        flurry = logs("FlurryAgent");
        // On restart the session opens, the held events follow in send order at entries 4 and 5,
        // and SESSION_START comes at 6.
        assertEquals(List.of("onStartSession(FLURRYPLACEHOLDERKEY0000)", "onEvent(PURCHASE_REQUEST, {PRODUCT_ID=coin_pack})",
                "onEvent(PURCHASE_SUCCESS, {PRODUCT_ID=coin_pack})"), flurry.subList(3, 6));
        assertTrue(flurry.get(6).startsWith("onEvent(SESSION_START, {"));

        // the LogCat provider prints the same way, once its session opens
        BFSLogCatAnalyticsProvider logCat = new BFSLogCatAnalyticsProvider("ads_test");
        logCat.sendEvent("PURCHASE_REQUEST", Map.of("PRODUCT_ID", "coin_pack"));
        // An event sent before the provider's session starts is not printed yet.
        assertTrue(logs("ads_test").isEmpty());
        logCat.startSession(RuntimeEnvironment.getApplication());
        // Printed as the name, then each parameter as (key,value) in braces.
        assertEquals(List.of("PURCHASE_REQUEST {(PRODUCT_ID,coin_pack)}"), logs("ads_test"));
    }

    @Test
    public void googleAnalyticsSessionFollowsTheActivity()
    {
        m_controller = AndroidHost.launch();
        m_controller.pause().stop();
        // One launch and stop logs, in order, the new session, the page view, its dispatch and the
        // session's end.
        assertEquals(List.of("startNewSession(UA-00000000-1, com.eltanix.android.ninjumpdeluxe)", "trackPageView(/NinJumpActivity)",
                "dispatch(): [/NinJumpActivity]", "stopSession()"), logs("GoogleAnalyticsTracker"));
        m_controller.start().resume();
        // Restarting adds two more entries to the four above, making 6.
        assertEquals(6, logs("GoogleAnalyticsTracker").size());
    }

    @Test
    public void soundDeviceStartsAndStopsWithTheActivity()
    {
        m_controller = AndroidHost.launch();
        m_controller.pause().stop();
        m_controller.start().resume();
        // One start per activity start and one stop per stop, in lifecycle order.
        assertEquals(List.of("start()", "stop()", "start()"), logs("FMODAudioDevice"));
    }

    @Test
    public void conversionTrackerReportsTheAppOpen()
    {
        m_controller = AndroidHost.launch();
        // A single launch reports the app open once, with the package name.
        assertEquals(List.of("reportAppOpen(com.eltanix.android.ninjumpdeluxe)"), logs("MoPubConversionTracker"));
    }
}
