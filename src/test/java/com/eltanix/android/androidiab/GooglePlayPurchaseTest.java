/*
 * Robolectric tests of the Google Play billing addon, run against a local PurchaseServer whose URL
 * is set as a system property before each test. Activities launch on either MarketStandIn, where
 * nothing is paid, or PaidMarket, a billing service stub that answers requests and posts
 * broadcasts. Helpers drive the engine frame by frame until an expected callback appears, read and
 * close dialogs, and reach private addon state by reflection: the product count, the units still
 * to report, and the last-report flag.
 */
package com.eltanix.android.androidiab;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.IMarketBillingService;
import com.android.vending.billing.MarketStandIn;
import com.eltanix.android.data.BFSSimpleSecureDataStore;
import com.eltanix.android.engine.app.BFSActivityAddon.AddonType;
import com.eltanix.android.engine.app.addons.BFSInAppPurchaseActivityAddon;
import com.eltanix.android.ninjumpdeluxe.AndroidHost;
import com.eltanix.android.ninjumpdeluxe.BridgeDelegate;
import com.eltanix.android.ninjumpdeluxe.NinJumpActivity;
import com.eltanix.android.overmind.BFSOvermindSimpleRequest;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.PurchaseServer;

/** J7 to J11: buying on Google Play, prices, restoring, the ad buyout and the purchase id; and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayPurchaseTest
{
    private static final String GAME = "com.eltanix.android.ninjumpdeluxe";
    private static final String COIN = GAME + ".coin_pack";
    private static final String BUYOUT = GAME + ".ad_buyout";

    private PurchaseServer m_server = null;
    private ActivityController<NinJumpActivity> m_controller = null;

    @Before
    public void setUp() throws Exception
    {
        m_server = PurchaseServer.start();
        // Set before any launch, so the app's requests reach this test's server.
        System.setProperty(BFSOvermindSimpleRequest.SERVER_PROPERTY, m_server.url());
    }

    @After
    public void tearDown()
    {
        tearDownActivity();
        m_server.stop();
    }

    /** Launches the game (after ending the one running) on the given market. */
    private NinJumpActivity launch(IMarketBillingService.Stub market)
    {
        // Only one activity runs at a time; a second launch first tears down the running one.
        tearDownActivity();
        m_controller = AndroidHost.launch(market);
        return m_controller.get();
    }

    private void tearDownActivity()
    {
        if (m_controller != null)
        {
            // Lifecycle order, so the activity's teardown runs before the next launch or the end
            // of the test.
            m_controller.pause().stop().destroy();
            m_controller = null;
        }
    }

    private NinJumpActivity launchUnpaid()
    {
        return launch(new MarketStandIn(RuntimeEnvironment.getApplication()));
    }

    /** Hands the observer paid purchases behind the signature check, the way the service passes verified data on. */
    private static void paid(String... productIds)
    {
        for (String productId : productIds)
        {
            // Each id gives one PURCHASED notice with order id order-<product> and time 1000;
            // purchaseResponse must return true for each one.
            assertTrue(BFSResponseHandler.purchaseResponse(BFSIABConsts.PurchaseState.PURCHASED, productId, "order-" + productId, 1000L, null));
        }
        // Runs the work posted by those notices before the caller checks counts.
        AndroidHost.idle();
    }

    /** Runs frames until the engine got the callback. */
    private static void await(String call)
    {
        // Each poll runs one frame before looking, so callbacks queued for the engine get
        // delivered; the call string names what is awaited.
        AndroidHost.waitFor(() -> {
            AndroidHost.frames(1);
            return AndroidHost.engineCalls().contains(call);
        }, call);
    }

    /** Title and message of the dialog on screen, which is then closed with OK. */
    private static String dialog()
    {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Joined as "title: message", the form the assertions compare.
        String text = shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
        // Closed with OK, and the work that this posts is run before returning.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AndroidHost.idle();
        return text;
    }

    private static BFSInAppPurchaseActivityAddon iap(NinJumpActivity activity)
    {
        // Whichever addon registered with type InAppPurchase first.
        return (BFSInAppPurchaseActivityAddon) activity.getFirstAddonWithType(AddonType.InAppPurchase);
    }

    /** The count the secure store keeps for a product. */
    private static int count(NinJumpActivity activity, String productId) throws Exception
    {
        // The method is private on the base addon, so reflection is used.
        Method method = BFSInAppPurchaseActivityAddon.class.getDeclaredMethod("getPurchaseCountForProduct", String.class);
        method.setAccessible(true);
        return (Integer) method.invoke(iap(activity), productId);
    }

    /** Asks the purchase server for this player, as the app does. */
    private static JSONObject ask(String endpoint, String... pairs) throws Exception
    {
        Map<String, String> params = new HashMap<String, String>();
        params.put("gameid", GAME);
        params.put("userid", "a1b2c3d4e5f60708");
        // Pairs are read two at a time: ("productid", X, "productcount", "1") adds productid=X and
        // productcount=1; an odd count throws on the last index.
        for (int i = 0; i < pairs.length; i += 2)
        {
            params.put(pairs[i], pairs[i + 1]);
        }
        BFSOvermindSimpleRequest request = new BFSOvermindSimpleRequest(endpoint);
        request.setParameters(params);
        // Blocking request; the JSON answer is returned as it comes.
        return request.synchronousRequest();
    }

    /** The units the secure store still has to report, over all products. */
    private static int pending(NinJumpActivity activity)
    {
        try
        {
            Field store = BFSInAppPurchaseActivityAddon.class.getDeclaredField("m_store");
            store.setAccessible(true);
            int sum = 0;
            // The store's saved list of products; each entry's m_count holds its units not yet
            // reported, and the loop sums them over all products.
            for (Object product : (List<?>) ((BFSSimpleSecureDataStore) store.get(iap(activity))).readObject("__b06"))
            {
                Field count = product.getClass().getField("m_count");
                count.setAccessible(true);
                sum += count.getInt(product);
            }
            return sum;
        }
        catch (Exception e)
        {
            // Reflection failures end the test as an assertion error.
            throw new AssertionError(e);
        }
    }

    private static int serverCount(String productId)
    {
        try
        {
            // Counts come from the restore answer's products array, whose entries carry product
            // and count.
            JSONArray products = ask("/purchases/restore").getJSONArray("products");
            for (int i = 0; i < products.length(); i++)
            {
                if (productId.equals(products.getJSONObject(i).getString("product")))
                {
                    return products.getJSONObject(i).getInt("count");
                }
            }
            // A product missing from the answer counts 0; any request or parsing failure returns
            // -1, so a wait on an exact count keeps waiting while the server is down.
            return 0;
        }
        catch (Exception e)
        {
            return -1;
        }
    }

    private static Intent stateChanged(String data, String signature)
    {
        return new Intent(BFSIABConsts.ACTION_PURCHASE_STATE_CHANGED).putExtra(BFSIABConsts.INAPP_SIGNED_DATA, data)
                .putExtra(BFSIABConsts.INAPP_SIGNATURE, signature);
    }

    @Test
    public void purchaseOnTheUnpaidMarketFailsWithTheErrorDialog()
    {
        NinJumpActivity activity = launchUnpaid();
        // Both products go to the market's buy page and then fail with the error dialog; each
        // dialog is closed before the next buy.
        for (String product : new String[] { "ad_buyout", "coin_pack" })
        {
            BridgeDelegate.purchaseProduct("p-" + product, product);
            await("nativeOnAsyncCallback(p-" + product + ", " + product + ", failed)");
            assertEquals("com.android.vending.billing.BUY_PAGE", shadowOf(activity).getNextStartedActivity().getAction());
            assertEquals("Purchase Error: Purchase failed. Please try again later.", dialog());
        }
        // A product the game does not offer is answered unavailable, checked on the last engine
        // call after one frame.
        BridgeDelegate.purchaseProduct("p3", "gems");
        AndroidHost.frames(1);
        List<String> calls = AndroidHost.engineCalls();
        assertEquals("nativeOnAsyncCallback(p3, gems, unavailable)", calls.get(calls.size() - 1));
    }

    @Test
    public void priceComesAsUtf32leBytes()
    {
        launchUnpaid();
        // The price is the UTF-32LE encoding of the string: "$0.99" gives 20 bytes, four per
        // character, and an unknown product gives null.
        assertArrayEquals("$0.99".getBytes(Charset.forName("UTF-32LE")), BridgeDelegate.getPriceForProduct("coin_pack"));
        assertNull(BridgeDelegate.getPriceForProduct("gems"));
    }

    @Test
    public void restoreSucceedsOnTheServerAndFailsWhenItIsDown() throws Exception
    {
        launchUnpaid();
        BridgeDelegate.restorePurchases("r1");
        // A progress dialog shows while the restore request is in flight.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        await("nativeOnAsyncCallback(r1, success, )");
        // The callback's third field is empty when nothing was restored.
        assertTrue(dialog().startsWith("Purchases Restored: Restored 0 purchases."));

        // With the server stopped the restore fails; a fresh server is then started for tearDown
        // to stop.
        m_server.stop();
        BridgeDelegate.restorePurchases("r2");
        await("nativeOnAsyncCallback(r2, failed, )");
        assertEquals("Restore Error: Unable to restore purchases. Please try again later.", dialog());
        m_server = PurchaseServer.start();
    }

    @Test
    public void adBuyoutOnTheUnpaidMarketFails()
    {
        NinJumpActivity activity = launchUnpaid();
        BridgeDelegate.doAdBuyout("b1");
        await("nativeOnAsyncCallback(b1, failed, )");
        // A failed buyout leaves ads on and the banner addon registered.
        assertFalse(BridgeDelegate.areAdsDisabled());
        assertNotNull(activity.getFirstAddonWithType(AddonType.BannerAds));
    }

    @Test
    public void purchaseUserIdShowsTheServersKey() throws Exception
    {
        launchUnpaid();
        BridgeDelegate.restorePurchases("r1");
        await("nativeOnAsyncCallback(r1, success, )");
        dialog();
        BridgeDelegate.showPurchaseUserId();
        AndroidHost.idle();
        // The identifier shown equals the userkey field the server returns for this player.
        assertEquals("Purchase Identifer: This is your unique identifier: \n\n" + ask("/purchases/restore").getString("userkey"), dialog());
    }

    @Test
    public void paidPurchaseIsRecordedReportedAndCounted() throws Exception
    {
        NinJumpActivity activity = launch(new PaidMarket());
        BridgeDelegate.purchaseProduct("p1", "coin_pack");
        await("nativeOnAsyncCallback(p1, coin_pack, success)");
        // two purchases whose reports overlap: each unit reaches the server once
        paid(COIN, COIN);
        // The market's own signed data is dropped (see purchaseDataSignedByAnotherKeyIsDropped),
        // so the two direct notices give the count of 2.
        assertEquals(2, count(activity, COIN));
        // Done once nothing is pending locally and the server holds exactly both units.
        AndroidHost.waitFor(() -> pending(activity) == 0 && serverCount(COIN) == 2, "the reports");
    }

    @Test
    public void pendingCountsSurviveAFailedReportAndAreRetriedOnResume() throws Exception
    {
        // The server is down before launch, so the report of the purchase fails.
        m_server.stop();
        NinJumpActivity activity = launch(new PaidMarket());
        BridgeDelegate.purchaseProduct("p1", "coin_pack");
        await("nativeOnAsyncCallback(p1, coin_pack, success)");
        paid(COIN);
        Field failed = BFSInAppPurchaseActivityAddon.class.getDeclaredField("m_lastReportFailed");
        failed.setAccessible(true);
        // Waits on the addon's private flag that the last report failed.
        AndroidHost.waitFor(() -> {
            try
            {
                return failed.getBoolean(iap(activity));
            }
            catch (IllegalAccessException e)
            {
                throw new AssertionError(e);
            }
        }, "the failed report");
        // The unit stays pending after the failed report.
        assertEquals(1, pending(activity));

        m_server = PurchaseServer.start();
        // The property is set again to the new server's URL.
        System.setProperty(BFSOvermindSimpleRequest.SERVER_PROPERTY, m_server.url());
        // Pause and then resume; the resume is what retries the pending report.
        m_controller.pause().resume();
        AndroidHost.waitFor(() -> serverCount(COIN) == 1, "the retried report");
        // The retry sends the pending unit without adding to the local count.
        assertEquals(1, count(activity, COIN));
    }

    @Test
    public void restoreCountsOnlyTheIncreaseMapsIdsToNamesAndRestoresTheBuyout() throws Exception
    {
        NinJumpActivity activity = launchUnpaid();
        // Records made directly on the server: 1 coin pack, 1 buyout, and 3 of a product the game
        // does not know.
        ask("/purchases/record", "productid", COIN, "productcount", "1");
        ask("/purchases/record", "productid", BUYOUT, "productcount", "1");
        ask("/purchases/record", "productid", "com.example.other", "productcount", "3");
        BridgeDelegate.restorePurchases("r1");
        // The callback lists the coin pack once, by its short name; the buyout and the unknown
        // product are not listed, yet the dialog counts all 5 units (1 + 1 + 3).
        await("nativeOnAsyncCallback(r1, success, coin_pack)");
        assertTrue(dialog().startsWith("Purchases Restored: Restored 5 purchases."));
        // The restored buyout turns ads off and removes both ad addons.
        assertTrue(BridgeDelegate.areAdsDisabled());
        assertNull(activity.getFirstAddonWithType(AddonType.BannerAds));
        assertNull(activity.getFirstAddonWithType(AddonType.InterstitialAds));

        // The server's coin pack count goes from 1 to 3; the second restore reports only the
        // increase of 2, listed twice, and the local count becomes 3.
        ask("/purchases/record", "productid", COIN, "productcount", "2");
        BridgeDelegate.restorePurchases("r2");
        await("nativeOnAsyncCallback(r2, success, coin_pack;coin_pack)");
        assertEquals(3, count(activity, COIN));
    }

    @Test
    public void restoreFailsWhenTheServerAnswersAnErrorOrABadSignature() throws Exception
    {
        NinJumpActivity activity = launchUnpaid();
        // A one-element array, so the handler lambda reads the answer the test sets before each
        // restore.
        String[] answer = { "" };
        // A plain HTTP server on a free loopback port answers every path with answer[0].
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = answer[0].getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty(BFSOvermindSimpleRequest.SERVER_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
        try
        {
            String products = "\"products\":[{\"product\":\"" + COIN + "\",\"count\":5}]";
            // A nonzero errorcode fails the restore even though the body carries products.
            answer[0] = "{\"errorcode\":\"7\",\"errormsg\":\"no\"," + products + "}";
            BridgeDelegate.restorePurchases("r1");
            await("nativeOnAsyncCallback(r1, failed, )");
            assertTrue(dialog().startsWith("Restore Error"));

            // errorcode 0 with this sig value also fails, and no coin pack is counted.
            answer[0] = "{\"errorcode\":\"0\"," + products + ",\"sig\":\"AAAA\"}";
            BridgeDelegate.restorePurchases("r2");
            await("nativeOnAsyncCallback(r2, failed, )");
            assertTrue(dialog().startsWith("Restore Error"));
            assertEquals(0, count(activity, COIN));
        }
        finally
        {
            // Stopped in finally, so a failed assertion does not leave the server running.
            server.stop(0);
        }
    }

    @Test
    public void purchaseDataSignedByAnotherKeyIsDropped() throws Exception
    {
        PaidMarket market = new PaidMarket();
        NinJumpActivity activity = launch(market);
        BridgeDelegate.purchaseProduct("p1", "coin_pack");
        await("nativeOnAsyncCallback(p1, coin_pack, success)");
        AndroidHost.idle();
        // The market sent one purchase state, yet the count stays 0 and no notification was
        // confirmed, because that data is signed with the test's own key pair.
        assertEquals(1, market.m_sent);
        assertEquals(0, count(activity, COIN));
        assertTrue(market.m_confirmed.isEmpty());
    }

    @Test
    public void paidBuyoutDisablesAdsAndSurvivesARelaunch() throws Exception
    {
        PaidMarket market = new PaidMarket();
        NinJumpActivity activity = launch(market);
        BridgeDelegate.doAdBuyout("b1");
        await("nativeOnAsyncCallback(b1, success, )");
        paid(BUYOUT);
        assertTrue(BridgeDelegate.areAdsDisabled());
        assertNull(activity.getFirstAddonWithType(AddonType.BannerAds));
        assertNull(activity.getFirstAddonWithType(AddonType.InterstitialAds));
        // the buyout is counted: buying it again succeeds without the market
        BridgeDelegate.purchaseProduct("p1", "ad_buyout");
        await("nativeOnAsyncCallback(p1, ad_buyout, success)");
        // The count stays 1 because the second buy never reached the market.
        assertEquals(1, market.m_purchases);

        // a new activity reads the flag on creation (the interstitial addon is registered there)
        activity = launchUnpaid();
        assertTrue(BridgeDelegate.areAdsDisabled());
        assertNull(activity.getFirstAddonWithType(AddonType.InterstitialAds));
    }

    @Test
    public void aStoreChangedOutsideTheAppIsWipedOnOpening()
    {
        // A first launch and teardown leave the database file in place for the direct write.
        launchUnpaid();
        tearDownActivity();
        Application app = RuntimeEnvironment.getApplication();
        // The table is written with SQLite directly, outside the store's own code path.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("__a14.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        ContentValues values = new ContentValues();
        values.put("key", "__c178");
        values.put("data", new byte[] { 0, 0, 0, 1 });
        db.insert("properties", null, values);
        db.close();

        NinJumpActivity activity = launchUnpaid();
        // After the relaunch, ads are still enabled and the interstitial addon is registered.
        assertFalse(BridgeDelegate.areAdsDisabled());
        assertNotNull(activity.getFirstAddonWithType(AddonType.InterstitialAds));
    }

    /**
     * A market where the player pays, played by the test. It signs its purchase data with a key pair made here,
     * which is not the app's, so the service drops that data.
     */
    private static class PaidMarket extends IMarketBillingService.Stub
    {
        /**
         * Notification ids received by CONFIRM_NOTIFICATIONS.
         */
        final List<String> m_confirmed = new ArrayList<String>();
        /** Purchase states sent. */
        int m_sent = 0;
        /**
         * Number of REQUEST_PURCHASE calls received.
         */
        int m_purchases = 0;
        private final KeyPair m_keys;
        private final Application m_app = RuntimeEnvironment.getApplication();
        /**
         * Counter that gives each request after the support check its own id, starting at 1.
         */
        private long m_requestId = 0;

        PaidMarket() throws Exception
        {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            // A fresh 1024-bit RSA pair for each market instance.
            generator.initialize(1024);
            m_keys = generator.generateKeyPair();
        }

        private String sign(String data) throws Exception
        {
            // SHA1withRSA over the UTF-8 bytes, Base64-encoded with java.util.Base64.
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(m_keys.getPrivate());
            signature.update(data.getBytes("UTF-8"));
            return Base64.getEncoder().encodeToString(signature.sign());
        }

        @Override
        public Bundle sendBillingRequest(Bundle request)
        {
            Bundle response = new Bundle();
            response.putInt("RESPONSE_CODE", 0);
            String method = request.getString("BILLING_REQUEST");
            // The support check gets only RESPONSE_CODE 0, with no request id and no broadcasts.
            if ("CHECK_BILLING_SUPPORTED".equals(method))
            {
                return response;
            }
            long id = ++m_requestId;
            response.putLong("REQUEST_ID", id);
            List<Intent> broadcasts = new ArrayList<Intent>();
            // Every other request gets a response-code broadcast for its id, carrying 0.
            broadcasts.add(new Intent(BFSIABConsts.ACTION_RESPONSE_CODE).putExtra("request_id", id).putExtra("response_code", 0));
            try
            {
                if ("REQUEST_PURCHASE".equals(method))
                {
                    m_purchases++;
                    // The purchase intent opens a BUY_PAGE action; the notification id is the
                    // request id, a colon and the item, for example 2:<item id>.
                    response.putParcelable("PURCHASE_INTENT", PendingIntent.getActivity(m_app, 0, new Intent("BUY_PAGE"), PendingIntent.FLAG_IMMUTABLE));
                    broadcasts.add(new Intent(BFSIABConsts.ACTION_NOTIFY).putExtra("notification_id", id + ":" + request.getString("ITEM_ID")));
                }
                else if ("GET_PURCHASE_INFORMATION".equals(method))
                {
                    // Only the first notify id is answered, and the product is taken from after
                    // its colon, so 2:X yields product X.
                    String notifyId = request.getStringArray("NOTIFY_IDS")[0];
                    JSONObject order = new JSONObject().put("notificationId", notifyId).put("orderId", "order" + id)
                            .put("productId", notifyId.substring(notifyId.indexOf(':') + 1)).put("purchaseTime", 1000L).put("purchaseState", 0);
                    // The request's nonce is echoed in the data, which is then signed with the
                    // market's own key.
                    String data = new JSONObject().put("nonce", request.getLong("NONCE")).put("orders", new JSONArray().put(order)).toString();
                    m_sent++;
                    broadcasts.add(stateChanged(data, sign(data)));
                }
                else if ("CONFIRM_NOTIFICATIONS".equals(method))
                {
                    m_confirmed.addAll(List.of(request.getStringArray("NOTIFY_IDS")));
                }
            }
            catch (Exception e)
            {
                // Any JSON or signing error fails the test.
                throw new AssertionError(e);
            }
            // Broadcasts are posted to the main looper rather than sent inside the call, so they
            // arrive after this call has returned its bundle.
            Handler handler = new Handler(Looper.getMainLooper());
            for (Intent broadcast : broadcasts)
            {
                // Each broadcast is limited to the requesting package.
                handler.post(() -> m_app.sendBroadcast(broadcast.setPackage(request.getString("PACKAGE_NAME"))));
            }
            return response;
        }
    }
}
