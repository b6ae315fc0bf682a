/*
 * Drives the game activity under Robolectric and checks its start, input, Back handling, pause and
 * resume against the native engine calls that AndroidHost records. Each test launches or creates
 * the activity through AndroidHost and keeps the controller in m_controller, so tearDown can end
 * its lifecycle. The test then compares AndroidHost.engineCalls() or the screen with expected
 * values. Input and platform events wait in a queue and reach the engine only when
 * AndroidHost.frames runs a frame. A pause suspends the engine until a later surface change
 * resumes it. The engine instance in BFSRuntimeStore outlives one activity, so a second launch in
 * the same process resumes it instead of starting over.
 */
package com.eltanix.android.ninjumpdeluxe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.vending.billing.MarketStandIn;
import com.eltanix.android.engine.app.BFSEngineActivity;
import com.eltanix.android.engine.app.BFSEngineApplication;
import com.eltanix.android.engine.app.BFSRuntimeStore;
import com.eltanix.android.engine.app.activity.BFSAdSupportedActivity;
import com.eltanix.android.engine.app.addons.BFSInterstitialAdActivityAddon;
import com.eltanix.android.engine.app.notification.BFSNotificationCenter;
import com.eltanix.android.engine.app.notification.BFSNotificationSubscriber;
import com.eltanix.android.engine.bridge.BFSThirdPartyRegistry;
import com.mopub.mobileads.MoPubView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** J1 to J4: the start, input, leaving with Back, pause and resume; and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class GameStartTest
{
    /**
     * Controller of the activity under test; it stays null when a test fails before launching,
     * which is why tearDown checks it.
     */
    private ActivityController<NinJumpActivity> m_controller = null;

    @After
    public void tearDown()
    {
        if (m_controller != null)
        {
            // Ends the activity's lifecycle, so the next test never starts beside a running
            // activity.
            m_controller.pause().stop().destroy();
        }
    }

    /**
     * Writes a declared field, even a private one, through reflection. owner must be the declaring
     * class, and target is null for a static field, as in the splash test.
     */
    private static void setField(Class<?> owner, Object target, String name, Object value) throws Exception
    {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    @Test
    public void startShowsSplashThenGameWithAddonsAndBanner() throws Exception
    {
        // the splash shows once per process: this start plays the first one
        setField(BFSEngineActivity.class, null, "m_initialPresentation", true);
        NinJumpApplication app = (NinJumpApplication) RuntimeEnvironment.getApplication();
        // A fresh process counts this as the first run, and the build is a Release one with mopub
        // ads for the google storefront.
        assertEquals(1, app.getRunCount());
        assertEquals(BFSEngineApplication.Configuration.Release, app.getBuildConfiguration());
        assertTrue(app.checkBuildConfigurationParameter("target-storefront", "google"));
        assertEquals("mopub", app.getBuildConfigurationParameter("ad-provider"));
        // A parameter that is not configured reads back as the empty string, not null.
        assertEquals("", app.getBuildConfigurationParameter("missing"));

        // Builds the activity without playing the splash to its end, so only the splash image is
        // on screen and no GL view exists yet.
        m_controller = AndroidHost.create(new MarketStandIn(app));
        NinJumpActivity activity = m_controller.get();
        ImageView splash = (ImageView) activity.getMainLayout().getChildAt(0);
        assertEquals(R.drawable.bfs, shadowOf(splash.getDrawable()).getCreatedFromResId());
        assertNull(AndroidHost.glView(activity));
        // paused and resumed during the splash: one splash timer runs on
        m_controller.pause().resume();

        // play ends the splash: the GL view is added and the splash image leaves the layout, so
        // indexOfChild answers -1.
        AndroidHost.play(m_controller);
        assertNotNull(AndroidHost.glView(activity));
        assertEquals(-1, activity.getMainLayout().indexOfChild(splash));
        // Lets 3.5 s of real time pass and then runs pending main-thread work; only after this are
        // the engine creation and the addons checked.
        Thread.sleep(3500);
        AndroidHost.idle();
        // nativeCreate(800, 480) must be the very first engine call recorded.
        assertEquals("nativeCreate(800, 480)", AndroidHost.engineCalls().get(0));
        // Each of the five addons must be attached under its name; the name is the assertion
        // message, so a failure tells which one is missing.
        for (String name : new String[] { "BFSEmailApplicationAddon", "BFSFacebookAddon", "BFSTwitterAddon",
                "BFSAndroidIABActivityAddon", "BFSMoPubBannerAdAddon" })
        {
            assertNotNull(name, activity.getAddonByName(name));
        }
        // The main-menu banner is shown and pinned to the bottom edge of its RelativeLayout
        // parent.
        MoPubView mainMenu = AndroidHost.banner(activity, "mopub-banner-main-menu-phone");
        assertTrue(mainMenu.isShown());
        assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) mainMenu.getLayoutParams()).getRule(RelativeLayout.ALIGN_PARENT_BOTTOM));
    }

    @Test
    public void inputIsQueuedAndDeliveredInOrderOnTheNextFrame()
    {
        m_controller = AndroidHost.launch();
        NinJumpActivity activity = m_controller.get();
        // Calls recorded before the input; everything after this index comes from the events
        // below.
        int before = AndroidHost.engineCalls().size();

        // Two pointers, with ids 0 and 1, at (10,20) and (30,40). The same arrays feed every
        // event, so a later change to coords shows up in events obtained after it.
        MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
        props[0].id = 0;
        props[1].id = 1;
        MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
        coords[0].x = 10;
        coords[0].y = 20;
        coords[1].x = 30;
        coords[1].y = 40;
        android.opengl.GLSurfaceView view = AndroidHost.glView(activity);
        view.onTouchEvent(MotionEvent.obtain(100, 100, MotionEvent.ACTION_DOWN, 1, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // The second pointer goes down. Its index 1 is packed into the action with
        // ACTION_POINTER_INDEX_SHIFT, and the engine receives it as a down (0) for pointer id 1.
        view.onTouchEvent(MotionEvent.obtain(100, 101, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // A one-pointer move with one batched sample. The sample at 102 with x 10 becomes history,
        // and the one at 103 with x 11 is current, so the engine gets two moves in time order.
        MotionEvent move = MotionEvent.obtain(100, 102, MotionEvent.ACTION_MOVE, 1, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        coords[0].x = 11;
        move.addBatch(103, new MotionEvent.PointerCoords[] { coords[0] }, 0);
        view.onTouchEvent(move);
        // Pointer 1 lifts at 104, and the engine sees it as action 2 for pointer id 1.
        view.onTouchEvent(MotionEvent.obtain(100, 104, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // The cancel is obtained after coords[0].x became 11, so it reports (11, 20) as action 3.
        view.onTouchEvent(MotionEvent.obtain(100, 105, MotionEvent.ACTION_CANCEL, 1, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // Menu down and up arrive as key code 1 with actions 0 and 1, Back down as key code 0; the
        // last number is each event's event time, not its down time.
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(106, 106, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU, 0));
        activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(106, 107, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU, 0));
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(106, 108, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        // The loss of focus goes on as a platform event whose third field is empty.
        activity.onWindowFocusChanged(false);
        assertEquals("nothing is delivered before the frame", before, AndroidHost.engineCalls().size());

        // One frame first calls nativeUpdate and then delivers the queued touches, keys and
        // platform event in arrival order.
        AndroidHost.frames(1);
        List<String> calls = AndroidHost.engineCalls().subList(before, AndroidHost.engineCalls().size());
        assertEquals(List.of("nativeUpdate()",
                "nativeOnTouchEvent(0, 0, 10.0, 20.0, 100)",
                "nativeOnTouchEvent(0, 1, 30.0, 40.0, 101)",
                "nativeOnTouchEvent(1, 0, 10.0, 20.0, 102)",
                "nativeOnTouchEvent(1, 0, 11.0, 20.0, 103)",
                "nativeOnTouchEvent(2, 1, 30.0, 40.0, 104)",
                "nativeOnTouchEvent(3, 0, 11.0, 20.0, 105)",
                "nativeOnKeyEvent(0, 1, 106)",
                "nativeOnKeyEvent(1, 1, 107)",
                "nativeOnKeyEvent(0, 0, 108)",
                "nativeOnPlatformEvent(window_focus_changed, false, )"), calls);
        // Back pressed down and never released does not finish the activity.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backReleasedMakesTheEngineAskToExit()
    {
        m_controller = AndroidHost.launch();
        NinJumpActivity activity = m_controller.get();
        // onKeyUp consumes Back, yet the engine hears of it only on the next frame, and the
        // activity finishes only after that.
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(0, 5, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0)));
        assertFalse("the key waits for the frame", activity.isFinishing());
        AndroidHost.frames(1);
        // The released Back arrives as action 1 and key code 0, at event time 5.
        assertTrue(AndroidHost.engineCalls().contains("nativeOnKeyEvent(1, 0, 5)"));
        assertTrue(activity.isFinishing());

        // launched again in the same process: the running engine resumes and the new activity gets its addons
        m_controller.pause().stop().destroy();
        // The new launch finds the engine still running; the banner and the billing addon must
        // still be set up for the new activity.
        m_controller = AndroidHost.launch();
        activity = m_controller.get();
        assertTrue(AndroidHost.banner(activity, "mopub-banner-main-menu-phone").isShown());
        assertNotNull(activity.getAddonByName("BFSAndroidIABActivityAddon"));
    }

    @Test
    public void pauseSuspendsAndTheNextSurfaceChangeResumes()
    {
        m_controller = AndroidHost.launch();
        // Pausing the activity suspends the engine at once, and nativeSuspend is the last recorded
        // call.
        m_controller.pause();
        List<String> calls = AndroidHost.engineCalls();
        assertEquals("nativeSuspend()", calls.get(calls.size() - 1));

        // while suspended, frames draw nothing and input stays queued
        BFSRuntimeStore.getEngineInstance().platformEvent("queued", "1", "2");
        // Two frames while suspended record nothing: no nativeUpdate and no delivery of the queued
        // event.
        AndroidHost.frames(2);
        assertEquals(calls.size(), AndroidHost.engineCalls().size());

        // Resuming the activity alone does not resume the engine. The surface change does, and the
        // next frame then updates and delivers the event queued during the pause.
        m_controller.resume();
        AndroidHost.surfaceChanged();
        AndroidHost.frames(1);
        calls = AndroidHost.engineCalls();
        assertEquals(List.of("nativeResume()", "nativeUpdate()", "nativeOnPlatformEvent(queued, 1, 2)"), calls.subList(calls.size() - 3, calls.size()));

        // a later surface change only reports the new size
        BFSRuntimeStore.getEngineInstance().onSurfaceChanged(null, 480, 800);
        // With the engine running, the new size reaches nativeSurfaceChanged at once, without
        // waiting for a frame.
        assertEquals("nativeSurfaceChanged(480, 800)", AndroidHost.engineCalls().get(AndroidHost.engineCalls().size() - 1));
    }

    /** Counts the startup interstitial's "will not show" answers. */
    private static List<Object> startupAnswers()
    {
        // Shared with the subscriber, which adds each answer's data. The subscriber unsubscribes
        // on its first event, so each call of startupAnswers records at most one answer.
        final List<Object> answers = new ArrayList<Object>();
        BFSNotificationCenter.getInstance().subscribe(BFSInterstitialAdActivityAddon.NOTIFICATION_INTERSTITIAL_AD_WILL_NOT_SHOW, new BFSNotificationSubscriber() {
            public void onEvent(String type, Object data, Object extra)
            {
                answers.add(data);
                BFSNotificationCenter.getInstance().unsubscribe(this);
            }
        });
        return answers;
    }

    @Test
    public void startupInterstitialIsAskedOnlyAfterFiveMinutesAwayFromTheThirdLaunch() throws Exception
    {
        m_controller = AndroidHost.launch();
        NinJumpApplication app = (NinJumpApplication) RuntimeEnvironment.getApplication();

        // before the third launch: no ad, not even after a long time away
        m_controller.pause();
        // The pause is made to look 301 s old; the launch count is still below three, so no ad is
        // asked for anyway.
        setField(BFSAdSupportedActivity.class, m_controller.get(), "m_pauseTime", System.currentTimeMillis() - 301000);
        // This one subscription stays in place for the rest of the test, until the first answer
        // arrives.
        List<Object> answers = startupAnswers();
        m_controller.resume();
        AndroidHost.idle();
        assertTrue(answers.isEmpty());

        // Stores the launch count as the third launch; the pause and resume that follow are only
        // moments apart.
        app.getApplicationPreferences().edit().putInt("pref_launch_count", 3).commit();
        // third launch, back after a short time: no ad
        m_controller.pause();
        m_controller.resume();
        AndroidHost.idle();
        assertTrue(answers.isEmpty());

        // third launch, back after five minutes: the ad is asked for; the stand-in has none, so the game resumes
        m_controller.pause();
        // 300000 ms is five minutes, and more time passes before resume, so the time away is at
        // least five minutes.
        setField(BFSAdSupportedActivity.class, m_controller.get(), "m_pauseTime", System.currentTimeMillis() - 300000);
        m_controller.resume();
        AndroidHost.idle();
        // The single answer carries startup_interstitial as its data.
        assertEquals(List.of("startup_interstitial"), answers);
        // With no ad shown, the next surface change resumes the engine, as after any pause.
        AndroidHost.surfaceChanged();
        List<String> calls = AndroidHost.engineCalls();
        assertEquals("nativeResume()", calls.get(calls.size() - 1));
    }

    @Test
    public void registryAnswersTheQueriesTheGameMakes()
    {
        m_controller = AndroidHost.launch();
        BFSThirdPartyRegistry registry = BFSThirdPartyRegistry.getInstance();
        // Each query names a dotted path and then keys; the answers below are what the game's
        // registry holds for them.
        assertEquals("UA-00000000-1", registry.query("analytics.value", "google"));
        assertEquals("mopub-banner-gameplay-phone", registry.query("advertisement.value", "mopub", "gameplay"));
        assertEquals("ad_buyout", registry.query("products.name", "standard", "com.eltanix.android.ninjumpdeluxe.ad_buyout"));
        assertEquals("$0.99", registry.query("product_prices.value", "standard", "coin_pack"));
        // queryAll keeps registry order: the three license attributions, in the same order the
        // legal screen test expects.
        assertArrayEquals(new String[] { "apache_httpclient", "twitter4j", "fmod" }, registry.queryAll("platform.name", "license_attribution"));
        // query gives an empty string for an unknown key or for a path without a dot, while
        // queryAll gives null for an unknown key.
        assertEquals("", registry.query("products.value", "standard", "unknown"));
        assertEquals("", registry.query("nodot", "standard"));
        assertNull(registry.queryAll("products.value", "unknown"));
        // entries without a value or without children are passed over
        assertEquals("", registry.query("products.name", "unknown"));
        assertNull(registry.queryAll("analytics.value", "google"));
    }
}
