/*
 * Robolectric tests of the Amazon in-app purchase addon. Each test first forces the
 * target-storefront setting to amazon through reflection, then launches the game activity.
 * PaidStore.intercept swaps in an observer that keeps the purchasing answers, so the test can read
 * their request ids and feed its own responses to the game's observer. Assertions read the last
 * engine call after the main looper is idled and a frame is run, the latest dialog title, and the
 * product count the addon keeps, read through a private method.
 */
package com.eltanix.android.amazoniap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.ItemDataResponse.ItemDataRequestStatus;
import com.amazon.inapp.purchasing.PaidStore;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseResponse.PurchaseRequestStatus;
import com.android.vending.billing.MarketStandIn;
import com.eltanix.android.engine.app.BFSEngineApplication;
import com.eltanix.android.engine.app.BFSRuntimeStore;
import com.eltanix.android.engine.app.addons.BFSInAppPurchaseActivityAddon;
import com.eltanix.android.ninjumpdeluxe.AndroidHost;
import com.eltanix.android.ninjumpdeluxe.BridgeDelegate;
import com.eltanix.android.ninjumpdeluxe.NinJumpActivity;
import com.eltanix.android.overmind.BFSOvermindSimpleRequest;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.PurchaseServer;

/** J12: the Amazon storefront; then the addon's rules, with a paid store played by the test. */
@RunWith(RobolectricTestRunner.class)
public class AmazonPurchaseTest
{
    private static final String COIN = "com.eltanix.android.ninjumpdeluxe.coin_pack";
    private static final String BUYOUT = "com.eltanix.android.ninjumpdeluxe.ad_buyout";
    private ActivityController<NinJumpActivity> m_controller = null;
    private PurchaseServer m_server = null;

    @After
    public void tearDown()
    {
        if (m_controller != null)
        {
            // Pause, stop and destroy run in lifecycle order, so the activity's teardown callbacks
            // run.
            m_controller.pause().stop().destroy();
        }
        if (m_server != null)
        {
            m_server.stop();
            // Cleared so the next test does not reach a stopped server.
            System.clearProperty(BFSOvermindSimpleRequest.SERVER_PROPERTY);
        }
    }

    /** This run's own configuration: the storefront as the application parsed it. */
    @SuppressWarnings("unchecked")
    private static void useAmazonStorefront() throws Exception
    {
        // The field is private, so it is opened by reflection; the put changes the live map the
        // application already parsed, before the activity is created.
        Field field = BFSEngineApplication.class.getDeclaredField("m_configurationParameters");
        field.setAccessible(true);
        ((Map<String, String>) field.get(RuntimeEnvironment.getApplication())).put("target-storefront", "amazon");
    }

    private static void installStoreApp()
    {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.amazon.venezia";
        // Registers the Amazon appstore package with the shadowed package manager; in the first
        // test this turns the "unavailable" answer into "failed".
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Runs what is posted, then a frame: the engine's last call, a callback if one came. */
    private static String answered()
    {
        AndroidHost.idle();
        AndroidHost.frames(1);
        List<String> calls = AndroidHost.engineCalls();
        // If no callback arrived, the last call is the frame's nativeUpdate(), which the second
        // test uses to show that an answer was ignored.
        return calls.get(calls.size() - 1);
    }

    private static String dialogTitle()
    {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    /** Buys coin_pack as the engine does; the request id the held stand-in answer carries. */
    private static String request(PaidStore store, String callbackId)
    {
        BridgeDelegate.purchaseProduct(callbackId, "coin_pack");
        AndroidHost.idle();
        // The last held answer is the PurchaseResponse that this buy produced; its request id is
        // the one the game waits for.
        return ((PurchaseResponse) store.m_held.get(store.m_held.size() - 1)).getRequestId();
    }

    private int purchaseCount() throws Exception
    {
        // Private method on the addon base class, reached by reflection.
        Method count = BFSInAppPurchaseActivityAddon.class.getDeclaredMethod("getPurchaseCountForProduct", String.class);
        count.setAccessible(true);
        return (Integer) count.invoke(m_controller.get().getAddonByName(BFSAmazonIAPActivityAddon.NAME), COIN);
    }

    @Test
    public void amazonStartAsksItemDataAndPurchaseAnswersByStoreApp() throws Exception
    {
        useAmazonStorefront();
        m_controller = AndroidHost.create(new MarketStandIn(RuntimeEnvironment.getApplication()));
        NinJumpActivity activity = m_controller.get();
        AndroidHost.waitFor(() -> AndroidHost.glView(activity) != null, "the game view");
        // the first surface makes the game ready; the store's answer to the start waits on the main looper
        BFSRuntimeStore.getEngineInstance().onSurfaceChanged(null, 800, 480);
        // Intercepted only around the single frame that delivers the start's item data answer,
        // then released so later answers go back to the game.
        PaidStore store = PaidStore.intercept();
        AndroidHost.frames(1);
        store.release();
        assertNotNull(activity.getAddonByName(BFSAmazonIAPActivityAddon.NAME));
        assertNull(activity.getAddonByName("BFSAndroidIABActivityAddon"));
        assertEquals(1, store.m_held.size());
        // There is exactly one held answer, the item data for the start, and it lists both
        // products as unavailable.
        assertEquals(Set.of(BUYOUT, COIN), ((ItemDataResponse) store.m_held.get(0)).getUnavailableSkus());

        BridgeDelegate.purchaseProduct("1", "coin_pack");
        // Without the store app installed, the purchase is answered unavailable with the
        // Purchasing Unavailable dialog; once the app is installed, the same purchase fails with
        // Purchase Error instead.
        assertEquals("nativeOnAsyncCallback(1, coin_pack, unavailable)", answered());
        assertEquals("Purchasing Unavailable", dialogTitle());
        installStoreApp();
        BridgeDelegate.purchaseProduct("2", "coin_pack");
        assertEquals("nativeOnAsyncCallback(2, coin_pack, failed)", answered());
        assertEquals("Purchase Error", dialogTitle());
    }

    @Test
    public void paidStoreAnswersKeepPricesAndAreMatchedByRequestId() throws Exception
    {
        m_server = PurchaseServer.start();
        System.setProperty(BFSOvermindSimpleRequest.SERVER_PROPERTY, m_server.url());
        useAmazonStorefront();
        m_controller = AndroidHost.launch();
        installStoreApp();
        PaidStore store = PaidStore.intercept();
        // The game's own observer, kept by PaidStore, receives the responses the test builds.
        BasePurchasingObserver game = store.m_game;

        // a successful item data answer gives the prices; a failed one later keeps them
        game.onItemDataResponse(new ItemDataResponse("d1", ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS,
                Map.of(COIN, new Item("1,09 €")), Set.of(BUYOUT)));
        game.onItemDataResponse(new ItemDataResponse("d2", ItemDataRequestStatus.FAILED, null, null));
        // The price comes back as UTF-32LE bytes; the failed d2 answer leaves the d1 price in
        // place, and a SKU listed as unavailable has no price.
        assertEquals("1,09 €", new String(BridgeDelegate.getPriceForProduct("coin_pack"), "UTF-32LE"));
        assertNull(BridgeDelegate.getPriceForProduct("ad_buyout"));

        // only the pending request's id counts: SUCCESSFUL records the purchase once
        String first = request(store, "1");
        // A response with an unknown request id produces no callback, so the last engine call
        // stays the frame's nativeUpdate().
        game.onPurchaseResponse(new PurchaseResponse("unknown", PurchaseRequestStatus.SUCCESSFUL));
        assertEquals("nativeUpdate()", answered());
        game.onPurchaseResponse(new PurchaseResponse(first, PurchaseRequestStatus.SUCCESSFUL));
        assertEquals("nativeOnAsyncCallback(1, coin_pack, success)", answered());
        // A repeated SUCCESSFUL for the same id is ignored because the request is no longer
        // pending, and the count stays 1.
        game.onPurchaseResponse(new PurchaseResponse(first, PurchaseRequestStatus.SUCCESSFUL));
        assertEquals("nativeUpdate()", answered());
        assertEquals(1, purchaseCount());

        // ALREADY_ENTITLED succeeds without a second record
        game.onPurchaseResponse(new PurchaseResponse(request(store, "2"), PurchaseRequestStatus.ALREADY_ENTITLED));
        assertEquals("nativeOnAsyncCallback(2, coin_pack, success)", answered());
        assertEquals(1, purchaseCount());
    }
}
