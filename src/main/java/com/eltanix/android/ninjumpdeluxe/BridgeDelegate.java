/*
 * Exposes static entry points that the game engine calls, and turns them into work on the main
 * activity's add-ons: ads, in-app purchases, ad buyout, social posts, email, legal and privacy
 * pages, and rating prompts. Most entry points look up the main activity in BFSRuntimeStore and
 * pick an add-on by type or by name. They then run the UI part through runOnMainThread, and
 * quietly do nothing when the activity or add-on is missing. Asynchronous operations take a
 * callbackId and subscribe a one-shot BFSNotificationSubscriber before they start the add-on call.
 * The engine's onAsyncCallbackEvent then gets the result either from that subscriber or right away
 * when the operation could not start. Strings cross the engine boundary as UTF-32LE byte arrays,
 * decoded and encoded with BFSStringUtilities.
 */
package com.eltanix.android.ninjumpdeluxe;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.eltanix.android.debug.BFSDebug;
import com.eltanix.android.email.BFSEmailActivityAddon;
import com.eltanix.android.engine.app.BFSActivityAddon;
import com.eltanix.android.engine.app.BFSEngine;
import com.eltanix.android.engine.app.BFSEngineActivity;
import com.eltanix.android.engine.app.BFSEngineApplication;
import com.eltanix.android.engine.app.BFSRuntimeStore;
import com.eltanix.android.engine.app.addons.BFSAdBuyoutActivityAddon;
import com.eltanix.android.engine.app.addons.BFSBannerAdActivityAddon;
import com.eltanix.android.engine.app.addons.BFSInAppPurchaseActivityAddon;
import com.eltanix.android.engine.app.addons.BFSInterstitialAdActivityAddon;
import com.eltanix.android.engine.app.dialog.BFSRatingsDialog;
import com.eltanix.android.engine.app.notification.BFSNotificationCenter;
import com.eltanix.android.engine.app.notification.BFSNotificationSubscriber;
import com.eltanix.android.engine.bridge.BFSThirdPartyRegistry;
import com.eltanix.android.engine.platform.BFSDeviceInfo;
import com.eltanix.android.facebook.BFSFacebookAddon;
import com.eltanix.android.legal.BFSBackflipLegalActivity;
import com.eltanix.android.twitter.BFSTwitterAddon;
import com.eltanix.android.util.BFSStringUtilities;
import com.eltanix.android.web.BFSWebViewActivity;

import java.util.ArrayList;

public class BridgeDelegate
{
   /**
    * SharedPreferences key for the number of times showRatingsDialog has been called; it is
    * written with commit, so the count persists across launches and decides when the rating dialog
    * appears.
    */
   private static final String PREFS_RATINGS_REQUEST_COUNT = "prefs_ratings_request_count";

   /**
    * Compares the current thread with the main thread stored in BFSRuntimeStore. On the main
    * thread the runnable runs inline, so the caller sees its effects at once. On any other thread
    * it is posted to the main handler, so the caller returns before the work happens, and any
    * result must come back through an engine callback, not a return value.
    */
   private static void runOnMainThread(Runnable runnable)
   {
      // Perform UI work on the main thread
      if (Thread.currentThread().equals(BFSRuntimeStore.getMainThreadInstance()))
      {
         runnable.run();
      }
      else
      {
         // Posting queues the runnable behind any work already pending on the main looper, so
         // posted calls run in the order they were posted.
         BFSRuntimeStore.getMainHandlerInstance().post(runnable);
      }
   }

   /**
    * Central path for reporting an async result to the engine by callbackId. If no engine instance
    * is registered, the result is logged and dropped, so the engine never hears about that
    * operation.
    */
   private static void sendEngineCallback(final String callbackId, final String callbackName, final String callbackArg)
   {
      BFSEngine engine = BFSRuntimeStore.getEngineInstance();
      if (engine == null)
      {
         BFSDebug.w("njdx", "BridgeDelegate: Unable to send engine callback, engine is null!");
      }
      else
      {
         engine.onAsyncCallbackEvent(callbackId, callbackName, callbackArg);
      }
   }

   /**
    * Shows a modal dialog with a single OK button on the main activity; it does nothing when no
    * activity is registered. Callers here invoke it only from inside a runOnMainThread runnable,
    * because the AlertDialog must be built and shown on the UI thread.
    */
   private static void showErrorMessage(final String title, final String message)
   {
      final BFSEngineActivity activity = (BFSEngineActivity) BFSRuntimeStore.getMainActivityInstance();
      if (activity != null)
      {
         AlertDialog.Builder builder = new AlertDialog.Builder(activity);
         builder.setTitle(title);
         builder.setMessage(message);
         // Not cancelable, so the back button or an outside touch cannot dismiss it; only OK
         // closes it.
         builder.setCancelable(false);
         builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id)
            {
               dialog.cancel();
            }
         });
         AlertDialog alert = builder.create();
         alert.show();
      }
   }

   // Fundamental Bridge Delegate Functionality START
   public static void shouldExit()
   {
      // Finishes the main activity on the main thread; it does nothing if no activity is
      // registered.
      final BFSEngineActivity activity = (BFSEngineActivity) BFSRuntimeStore.getMainActivityInstance();
      if (activity != null)
      {
         runOnMainThread(new Runnable() {
            public void run()
            {
               activity.finish();
            }
         });
      }
   }
   
   public static void onGameReady()
   {
      // Forwards the engine's ready signal to the activity's onGameReady, always on the main
      // thread.
      final BFSEngineActivity activity = (BFSEngineActivity) BFSRuntimeStore.getMainActivityInstance();
      if (activity != null)
      {
         runOnMainThread(new Runnable() {
            public void run()
            {
               activity.onGameReady();
            }
         });
      }
   }

   /**
    * Called from a main-thread runnable. Both result events are subscribed, before the show, only
    * when the ad is precached.
    */
   private static boolean showNormalInterstitial(final String callbackId, final String tag)
   {
      // Stays false unless the ad is precached and the show was requested; a false result makes
      // the caller send the callback itself.
      boolean result = false;
      BFSEngineActivity activity = (BFSEngineActivity) BFSRuntimeStore.getMainActivityInstance();
      if (activity == null)
      {
         BFSDebug.e("njdx", "BridgeDelegate.showNormalInterstitial(): Activity is null!");
      }
      else
      {
         // Takes the first add-on registered for interstitial ads; if none exists the method
         // returns false, and the engine still gets its callback from the caller.
         BFSInterstitialAdActivityAddon interstitialAddon = (BFSInterstitialAdActivityAddon) activity.getFirstAddonWithType(BFSActivityAddon.AddonType.InterstitialAds);

         if (interstitialAddon != null)
         {
            // One-shot listener: each of the two result events it handles removes it from the
            // notification center and reports the tag back with an empty argument, so one shown ad
            // produces one engine callback. It calls the engine directly, not through
            // sendEngineCallback, so a missing engine is ignored without a log.
            BFSNotificationSubscriber notificationSubscriber = new BFSNotificationSubscriber() {
               public void onEvent(String eventName, Object senderObject, Object data)
               {
                  if ("a87700e11490082991a3205dcda97151d5e0d9fe".equals(eventName))
                  {
                     // We don't care ...
                  }
                  else if ("d6de37f920ccbf0ab8b5bfc459e3055ed93747e0".equals(eventName))
                  {
                     BFSNotificationCenter.getInstance().unsubscribe(this);

                     BFSEngine engine = BFSRuntimeStore.getEngineInstance();
                     if (engine != null)
                     {
                        engine.onAsyncCallbackEvent(callbackId, tag, "");
                     }
                  }
                  else if ("ec3ca73d41b1a05c47193ea0ff646fbb26d1761e".equals(eventName))
                  {
                     BFSNotificationCenter.getInstance().unsubscribe(this);

                     BFSEngine engine = BFSRuntimeStore.getEngineInstance();
                     if (engine != null)
                     {
                        engine.onAsyncCallbackEvent(callbackId, tag, "");
                     }
                  }
               }
            };
            
            // Subscribing only inside this branch keeps a listener from lingering when no ad will
            // be shown. Subscribing before showAdWithTag means an outcome posted during the show
            // is not missed.
            if (interstitialAddon.isAdWithTagPrecached(tag))
            {
               BFSNotificationCenter.getInstance().subscribe("d6de37f920ccbf0ab8b5bfc459e3055ed93747e0", notificationSubscriber);
               BFSNotificationCenter.getInstance().subscribe("ec3ca73d41b1a05c47193ea0ff646fbb26d1761e", notificationSubscriber);
               // Show the interstitial
               interstitialAddon.showAdWithTag(tag);
               result = true;
            }
         }
      }
      return result;
   }

   /**
    * Always replies to the engine with callbackId and tag as the callback name. The reply comes
    * later from the ad-result listener when an ad is shown, or at once when none could be shown.
    */
   public static void showInterstitialAdForTag(final String callbackId, final String tag)
   {
      runOnMainThread(new Runnable() {
         public void run()
         {
            boolean shownSuccessfully = false;
            if (showNormalInterstitial(callbackId, tag))
            {
               shownSuccessfully = true;
            }

            // When nothing was shown, no listener was subscribed, so this is the only callback the
            // engine will get for this request.
            if (!shownSuccessfully)
            {
               // Send callback now, because the interstitial failed to show, or was not available
               sendEngineCallback(callbackId, tag, "");
            }
         }
      });
   }

   /**
    * The activity and banner add-on are resolved on the calling thread; only the hide call itself
    * runs on the main thread. With no banner add-on the request is dropped silently.
    */
   public static void hideAdForTag(final String tag)
   {
      BFSEngineActivity activity = (BFSEngineActivity) BFSRuntimeStore.getMainActivityInstance();
      if (activity == null)
      {
         BFSDebug.e("njdx", "BridgeDelegate.hideAdForTag(): Activity is null!");
      }
      else
      {
         final BFSBannerAdActivityAddon addon = (BFSBannerAdActivityAddon) activity.getFirstAddonWithType(BFSActivityAddon.AddonType.BannerAds);
         if (addon != null)
         {
            runOnMainThread(new Runnable() {
               public void run()
               {
                  addon.hideAdWithTag(tag);
               }
            });
         }
      }
   }

   /**
    * Same pattern as hideAdForTag: the lookup happens on the caller's thread, and only
    * showAdWithTag is deferred to the main thread.
    */
   public static void showAdForTag(final String tag)
   {
      BFSEngineActivity activity = (BFSEngineActivity) BFSRuntimeStore.getMainActivityInstance();
      if (activity == null)
      {
         BFSDebug.e("njdx", "BridgeDelegate.showAdForTag(): Activity is null!");
      }
      else
      {
         final BFSBannerAdActivityAddon addon = (BFSBannerAdActivityAddon) activity.getFirstAddonWithType(BFSActivityAddon.AddonType.BannerAds);
         if (addon != null)
         {
            runOnMainThread(new Runnable() {
               public void run()
               {
                  addon.showAdWithTag(tag);
               }
            });
         }
      }
   }

   /**
    * Hides the banner ads as a group rather than by tag; it is a no-op without an activity or a
    * banner add-on.
    */
   public static void hideBannerAds()
   {
      BFSEngineActivity activity = (BFSEngineActivity) BFSRuntimeStore.getMainActivityInstance();
      if (activity == null)
      {
         BFSDebug.e("njdx", "BridgeDelegate.hideBannerAds(): Activity is null!");
      }
      else
      {
         final BFSBannerAdActivityAddon addon = (BFSBannerAdActivityAddon) activity.getFirstAddonWithType(BFSActivityAddon.AddonType.BannerAds);
         if (addon != null)
         {
            runOnMainThread(new Runnable() {
               public void run()
               {
                  addon.hideBannerAds();
               }
            });
         }
      }
   }

   /**
    * Pauses the banner identified by tag on the main thread, and resolves the banner add-on the
    * same way the show and hide methods do.
    */
   public static void pauseAdWithTag(final String tag)
   {
      BFSEngineActivity activity = (BFSEngineActivity) BFSRuntimeStore.getMainActivityInstance();
      if (activity == null)
      {
         BFSDebug.e("njdx", "BridgeDelegate.pauseAdWithTag(): Activity is null!");
      }
      else
      {
         final BFSBannerAdActivityAddon addon = (BFSBannerAdActivityAddon) activity.getFirstAddonWithType(BFSActivityAddon.AddonType.BannerAds);
         if (addon != null)
         {
            runOnMainThread(new Runnable() {
               @Override
               public void run()
               {
                  addon.pauseAdWithTag(tag);
               }
            });
         }
      }
   }

   /**
    * Counterpart to pauseAdWithTag: it resumes the tagged banner on the main thread.
    */
   public static void resumeAdWithTag(final String tag)
   {
      BFSEngineActivity activity = (BFSEngineActivity) BFSRuntimeStore.getMainActivityInstance();
      if (activity == null)
      {
         BFSDebug.e("njdx", "BridgeDelegate.resumneAdWithTag(): Activity is null!");
      }
      else
      {
         final BFSBannerAdActivityAddon addon = (BFSBannerAdActivityAddon) activity.getFirstAddonWithType(BFSActivityAddon.AddonType.BannerAds);
         if (addon != null)
         {
            runOnMainThread(new Runnable() {
               @Override
               public void run()
               {
                  addon.resumeAdWithTag(tag);
               }
            });
         }
      }
   }

   /**
    * Opens BFSBackflipLegalActivity with the license attribution entries from the third-party
    * registry; if the registry returns null, no activity starts.
    */
   public static void showLegalInformation()
   {
      BFSEngineActivity activity = (BFSEngineActivity) BFSRuntimeStore.getMainActivityInstance();
      if (activity == null)
      {
         BFSDebug.e("njdx", "BridgeDelegate.showLegalInformation(): Activity is null!");
      }
      else
      {
         // The final copy lets the anonymous Runnable capture the activity.
         final BFSEngineActivity anActivity = activity;
         runOnMainThread(new Runnable() {
            public void run()
            {
               String[] data = BFSThirdPartyRegistry.getInstance().queryAll("platform.name", "license_attribution");
               if (data != null)
               {
                  Intent i = new Intent(anActivity, BFSBackflipLegalActivity.class);
                  // The registry array is copied into an ArrayList so it can go into the Intent as
                  // an extra under the key that the legal activity reads.
                  ArrayList<String> array = new ArrayList<String>();
                  for (int k = 0; k < data.length; k++)
                  {
                     array.add(data[k]);
                  }
                  i.putExtra("__bfs_extra_legal_product_list", array);
                  anActivity.startActivity(i);
               }
            }
         });
      }
   }

   public static void postScoreToLeaderboard(String leaderboard, String score)
   {
      BFSEngineActivity activity = (BFSEngineActivity) BFSRuntimeStore.getMainActivityInstance();
      if (activity == null)
      {
         BFSDebug.e("njdx", "BridgeDelegate.postScoreToLeaderboard(): Activity is null!");
      }
   }

   public static void showMoreGames()
   {
      BFSDebug.w("njdx", "BridgeDelegate.showMoreGames -- UNSUPPORTED");
   }

   /**
    * Opens the registry's privacy policy URL in BFSWebViewActivity; with no URL configured,
    * nothing is launched.
    */
   public static void showPrivacyPolicy()
   {
      BFSEngineActivity activity = (BFSEngineActivity) BFSRuntimeStore.getMainActivityInstance();
      if (activity == null)
      {
         BFSDebug.e("njdx", "BridgeDelegate.showPrivacyPolicy(): Activity is null!");
      }
      else
      {
         final BFSEngineActivity anActivity = activity;
         runOnMainThread(new Runnable() {
            public void run()
            {
               // The registry is queried inside the runnable, so the URL is read at display time
               // on the main thread.
               String url = BFSThirdPartyRegistry.getInstance().query("platform.value", "privacy_policy_url");
               if (url != null)
               {
                  Intent i = new Intent(anActivity, BFSWebViewActivity.class);
                  i.putExtra("__bfs_extra_web_view_page_url", url);
                  anActivity.startActivity(i);
               }
            }
         });
      }
   }

   public static void showLeaderboardUI(String leaderboard)
   {
      BFSEngineActivity activity = (BFSEngineActivity) BFSRuntimeStore.getMainActivityInstance();
      if (activity == null)
      {
         BFSDebug.e("njdx", "BridgeDelegate.showLeaderboardUI(): Activity is null!");
      }
   }

   public static void showAchievementUI()
   {
      BFSEngineActivity activity = (BFSEngineActivity) BFSRuntimeStore.getMainActivityInstance();
      if (activity == null)
      {
         BFSDebug.e("njdx", "BridgeDelegate.showAchievementUI(): Activity is null!");
      }
   }

   /**
    * Resolves the product name to a store product id through the registry, then starts the
    * purchase. The engine always gets a callback named after the product: "unavailable" right away
    * when the id is missing or the purchase could not start, otherwise "unavailable", "failed" or
    * "success" later from the listener in the private overload.
    */
   public static void purchaseProduct(final String callbackId, final String productName)
   {
      runOnMainThread(new Runnable() {
         public void run()
         {
            BFSDebug.i("njdx", "BridgeDelegate: Attempting to purchase product: " + productName);
            boolean purchasing = false;
            String productId = BFSThirdPartyRegistry.getInstance().query("products.value", "standard", productName);
            // A null or empty product id both count as an unknown product; for example, a name
            // with no entry under products.value/standard ends here with an "unavailable"
            // callback.
            if (productId == null || productId.length() == 0)
            {
               BFSDebug.w("njdx", String.format("BridgeDelegate.purchaseProduct(): Product id not found for product name: %s", productName));
            }
            else if (purchaseProduct(callbackId, productName, productId))
            {
               purchasing = true;
            }

            if (purchasing)
            {
               BFSDebug.i("njdx", "BridgeDelegate: purchasing product...");
            }
            else
            {
               BFSDebug.i("njdx", "BridgeDelegate: Not purchasing product, sending callback");

               // Not purchasing, send the callback now
               sendEngineCallback(callbackId, productName, "unavailable");
            }
         }
      });
   }

   /**
    * Returns true only when the in-app purchase add-on exists, reports that purchasing is
    * possible, and accepts the request. If canPurchase is false, the add-on shows its own error
    * dialog and false goes back, so the caller sends "unavailable".
    */
   private static boolean purchaseProduct(final String callbackId, final String productName, final String productId)
   {
      boolean result = false;
      BFSEngineActivity activity = (BFSEngineActivity) BFSRuntimeStore.getMainActivityInstance();
      if (activity == null)
      {
         BFSDebug.e("njdx", "BridgeDelegate.purchaseProduct(): Activity is null!");
      }
      else
      {
         final BFSInAppPurchaseActivityAddon addon = (BFSInAppPurchaseActivityAddon) activity.getFirstAddonWithType(BFSActivityAddon.AddonType.InAppPurchase);
         if (addon != null)
         {
            if (!addon.canPurchase())
            {
               addon.showPurchasingUnavailableErrorDialog();
            }
            else
            {
               // Only the product named "ad_buyout" is bought as non-consumable; every other name
               // is bought as consumable.
               boolean isNonConsumable = false;
               if ("ad_buyout".equals(productName))
               {
                  isNonConsumable = true;
               }

               // Handles three purchase outcome events. Each branch unsubscribes first, so a later
               // purchase's events cannot trigger this request's callback. The first two branches
               // show the add-on's failure dialog and send "unavailable" or "failed"; the third
               // sends "success".
               BFSNotificationSubscriber notificationSubscriber = new BFSNotificationSubscriber() {
                  public void onEvent(String eventName, Object sender, Object data)
                  {
                     if ("3ad59fe3375207a7420b71086909b94735dabe91".equals(eventName))
                     {
                        BFSNotificationCenter.getInstance().unsubscribe(this);
                        addon.showPurchaseFailedErrorDialog();
                        BFSDebug.i("njdx", "BridgeDelegate: Product unavailable: " + productId);
                        // Send callback for purchase unavailable
                        sendEngineCallback(callbackId, productName, "unavailable");
                     }
                     else if ("4ca44b0a78a84fb26c4543a81e7606dba6e5710b".equals(eventName))
                     {
                        BFSNotificationCenter.getInstance().unsubscribe(this);
                        addon.showPurchaseFailedErrorDialog();
                        BFSDebug.i("njdx", "BridgeDelegate: Purchase failed: " + productId);
                        // Send callback for failed purchase
                        sendEngineCallback(callbackId, productName, "failed");
                     }
                     else if ("03e50f29ce5e6f2bcb931e96235b6d1e66691cee".equals(eventName))
                     {
                        BFSNotificationCenter.getInstance().unsubscribe(this);
                        BFSDebug.i("njdx", "BridgeDelegate: Purchase successful: " + productId);
                        // Send callback for successful purchase
                        sendEngineCallback(callbackId, productName, "success");
                     }
                  }
               };
               // All three events are subscribed before purchaseProductWithId, so an outcome
               // posted during that call still reaches the listener.
               BFSNotificationCenter.getInstance().subscribe("3ad59fe3375207a7420b71086909b94735dabe91", notificationSubscriber);
               BFSNotificationCenter.getInstance().subscribe("4ca44b0a78a84fb26c4543a81e7606dba6e5710b", notificationSubscriber);
               BFSNotificationCenter.getInstance().subscribe("03e50f29ce5e6f2bcb931e96235b6d1e66691cee", notificationSubscriber);

               result = addon.purchaseProductWithId(productId, isNonConsumable);
            }
         }
      }
      return result;
   }

   /**
    * Runs on the caller's thread, not the main thread, and returns at once. It returns the
    * add-on's price string encoded as UTF-32LE bytes for the engine, or null when the product id,
    * activity or in-app purchase add-on is missing.
    */
   public static byte[] getPriceForProduct(final String productName)
   {
      byte[] price = null;
      String productId = BFSThirdPartyRegistry.getInstance().query("products.value", "standard", productName);
      if (productId == null || productId.length() == 0)
      {
         BFSDebug.w("njdx", String.format("BridgeDelegate.getPriceForProduct(): Product id not found for product name: %s", productName));
      }
      else
      {
         BFSEngineActivity activity = (BFSEngineActivity) BFSRuntimeStore.getMainActivityInstance();
         if (activity == null)
         {
            BFSDebug.e("njdx", "BridgeDelegate.purchaseProduct(): Activity is null!");
         }
         else
         {
            final BFSInAppPurchaseActivityAddon addon = (BFSInAppPurchaseActivityAddon) activity.getFirstAddonWithType(BFSActivityAddon.AddonType.InAppPurchase);
            if (addon != null)
            {
               String priceString = addon.getPriceForProduct(productId);
               // UTF-32LE is the encoding the engine uses for strings here, the same one the
               // social and email entry points decode from.
               price = BFSStringUtilities.getUTF32LEBytes(priceString);
            }
         }
      }
      return price;
   }

   /**
    * Asks the in-app purchase add-on to display its user identifier on the main thread; without
    * the add-on the call is ignored.
    */
   public static void showPurchaseUserId()
   {
      BFSEngineActivity activity = (BFSEngineActivity) BFSRuntimeStore.getMainActivityInstance();
      if (activity == null)
      {
         BFSDebug.e("njdx", "BridgeDelegate.showPurchaseUserId(): Activity is null!");
      }
      else
      {
         final BFSInAppPurchaseActivityAddon addon = (BFSInAppPurchaseActivityAddon) activity.getFirstAddonWithType(BFSActivityAddon.AddonType.InAppPurchase);
         if (addon != null)
         {
            runOnMainThread(new Runnable() {
               public void run()
               {
                  addon.showUserIdentifier();
               }
            });
         }
      }
   }

   /**
    * Restores previous purchases and reports through callbackId, with the status as the callback
    * name. It sends "unavailable" with an empty argument when the restore could not start;
    * otherwise the listener in prv_restorePurchases later sends "success" with the product list or
    * "failed".
    */
   public static void restorePurchases(final String callbackId)
   {
      runOnMainThread(new Runnable() {
         public void run()
         {
            boolean restoring = false;
            if (prv_restorePurchases(callbackId))
            {
               restoring = true;
            }

            if (restoring)
            {
               BFSDebug.i("njdx", "BridgeDelegate: restoring products...");
            }
            else
            {
               BFSDebug.i("njdx", "BridgeDelegate: restore failed, sending callback");

               // Not restoring, send the callback now
               sendEngineCallback(callbackId, "unavailable", "");
            }
         }
      });
   }

   /**
    * Subscribes a one-shot listener for the restore success and failure events, then asks the
    * in-app purchase add-on to restore. The return value is whether the restore started, and is
    * false when the activity or add-on is missing.
    */
   private static boolean prv_restorePurchases(final String callbackId)
   {
      boolean result = false;

      final BFSEngineActivity activity = (BFSEngineActivity) BFSRuntimeStore.getMainActivityInstance();
      if (activity == null)
      {
         BFSDebug.e("njdx", "BridgeDelegate.prv_restorePurchases(): Activity is null!");
      }
      else
      {
         final BFSInAppPurchaseActivityAddon addon = (BFSInAppPurchaseActivityAddon) activity.getFirstAddonWithType(BFSActivityAddon.AddonType.InAppPurchase);
         if (addon != null)
         {
            BFSNotificationSubscriber notificationSubscriber = new BFSNotificationSubscriber() {
               public void onEvent(String eventName, Object sender, Object data)
               {
                  if ("46dbec4afc9d3c9ab902453866cfebed3f49e7fd".equals(eventName))
                  {
                     BFSNotificationCenter.getInstance().unsubscribe(this);
                     BFSDebug.i("njdx", "BridgeDelegate: product restore successful");
                     ArrayList<String> restoredIds = new ArrayList<String>();
                     // The restored product ids arrive as the notification's sender object. Any
                     // other type leaves the list empty, and the engine then gets "success" with
                     // an empty product list.
                     if (sender instanceof ArrayList<?>)
                     {
                        restoredIds = (ArrayList<String>) sender;
                     }

                     int currentProductIndex = 0;
                     StringBuilder productsList = new StringBuilder();

                     // For each restored id, restore the associated product
                     for (String productId : restoredIds)
                     {
                        BFSDebug.i("njdx", "BridgeDelegate: restored product id: " + productId);

                        // Maps each store id back to its product name through the reverse registry
                        // lookup; ids with no name are skipped and do not appear in the callback.
                        String productName = BFSThirdPartyRegistry.getInstance().query("products.name", "standard", productId);
                        if (productName == null || productName.length() == 0)
                        {
                           // This product id doesn't map to a restored product.
                           BFSDebug.w("njdx", "BridgeDelegate: Unknown product id: " + productId);

                           continue;
                        }

                        // The ad buyout is applied directly through the ad buyout add-on and left
                        // out of the list sent to the engine.
                        if ("ad_buyout".equals(productName))
                        {
                           BFSDebug.i("njdx", "BridgeDelegate: Attempting to restore ad buyout");
                           BFSAdBuyoutActivityAddon adBuyoutAddon = (BFSAdBuyoutActivityAddon) activity.getAddonByName("BFSAdBuyoutActivityAddon");

                           if (adBuyoutAddon != null)
                           {
                              adBuyoutAddon.restoreAdBuyout();
                           }
                        }
                        else
                        {
                           // currentProductIndex counts the names already appended, so ";" goes
                           // only between names. For example, restored names "a", "ad_buyout", "b"
                           // give the string "a;b".
                           if (currentProductIndex > 0)
                           {
                              productsList.append(";");
                           }
                           productsList.append(productName);
                           currentProductIndex++;
                        }
                     }

                     sendEngineCallback(callbackId, "success", productsList.toString());
                  }
                  else if ("d89d039c8abbd447b96dfa29b8cace8e77acc544".equals(eventName))
                  {
                     BFSNotificationCenter.getInstance().unsubscribe(this);
                     BFSDebug.i("njdx", "BridgeDelegate: product restore failed");

                     // Send callback for failed restore
                     sendEngineCallback(callbackId, "failed", "");
                  }
               }
            };

            // Both restore events are subscribed before restoreProducts, so an outcome posted
            // during that call is still handled.
            BFSNotificationCenter.getInstance().subscribe("46dbec4afc9d3c9ab902453866cfebed3f49e7fd", notificationSubscriber);
            BFSNotificationCenter.getInstance().subscribe("d89d039c8abbd447b96dfa29b8cace8e77acc544", notificationSubscriber);

            result = addon.restoreProducts();
         }
      }
      return result;
   }

   /**
    * Starts the ad buyout and reports "success" or "failed" as the callback name with an empty
    * argument. "failed" is sent at once when the buyout could not start.
    */
   public static void doAdBuyout(final String callbackId)
   {
      runOnMainThread(new Runnable() {
         public void run()
         {
            boolean doingBuyout = false;
            if (prv_doAdBuyout(callbackId))
            {
               doingBuyout = true;
            }

            if (!doingBuyout)
            {
               sendEngineCallback(callbackId, "failed", "");
            }
         }
      });
   }

   /**
    * Returns true only when the ad buyout add-on exists, the registry has a non-empty product id
    * for "ad_buyout", and the add-on accepts doAdBuyout. The listener is subscribed before that
    * call, and each of its branches unsubscribes before sending its callback.
    */
   private static boolean prv_doAdBuyout(final String callbackId)
   {
      boolean result = false;

      final BFSEngineActivity activity = (BFSEngineActivity) BFSRuntimeStore.getMainActivityInstance();
      if (activity == null)
      {
         BFSDebug.e("njdx", "BridgeDelegate.prv_doAdBuyout(): Activity is null!");
      }
      else
      {
         final BFSAdBuyoutActivityAddon addon = (BFSAdBuyoutActivityAddon) activity.getAddonByName("BFSAdBuyoutActivityAddon");
         if (addon != null)
         {
            // Get the product id for the ad buyout
            String adBuyoutProductId = BFSThirdPartyRegistry.getInstance().query("products.value", "standard", "ad_buyout");

            if (adBuyoutProductId == null || adBuyoutProductId.length() == 0)
            {
               BFSDebug.e("njdx", "BridgeDelegate.prv_doAdBuyout(): Unable to find ad buyout product id");
            }
            else
            {
               BFSNotificationSubscriber notificationSubscriber = new BFSNotificationSubscriber() {
                  public void onEvent(String eventName, Object sender, Object data)
                  {
                     if ("0f5f96c6945cc7f7157e49e5ed25e4fe5a612011".equals(eventName))
                     {
                        BFSNotificationCenter.getInstance().unsubscribe(this);
                        BFSDebug.i("njdx", "BridgeDelegate: ad buyout successful");

                        // Send callback for successful buyout
                        sendEngineCallback(callbackId, "success", "");
                     }
                     else if ("d0d76afedfafe86b6fe0edc435634ba567d4a44f".equals(eventName))
                     {
                        BFSNotificationCenter.getInstance().unsubscribe(this);
                        BFSDebug.i("njdx", "BridgeDelegate: ad buyout failed");
                        // Send callback for buyout failure
                        sendEngineCallback(callbackId, "failed", "");
                     }
                  }
               };

               BFSNotificationCenter.getInstance().subscribe("0f5f96c6945cc7f7157e49e5ed25e4fe5a612011", notificationSubscriber);
               BFSNotificationCenter.getInstance().subscribe("d0d76afedfafe86b6fe0edc435634ba567d4a44f", notificationSubscriber);

               result = addon.doAdBuyout(adBuyoutProductId);
            }
         }
      }
      return result;
   }

   /**
    * Returns false when no activity is registered; otherwise it returns the activity's own flag.
    * It assumes the main activity is a NinJumpActivity, because of the cast.
    */
   public static boolean areAdsDisabled()
   {
      final BFSEngineActivity activity = (BFSEngineActivity) BFSRuntimeStore.getMainActivityInstance();
      boolean disabled = false;
      if (activity == null)
      {
         BFSDebug.e("njdx", "BridgeDelegate.areAdsDisabled(): Activity is null!");
      }
      else
      {
         final NinJumpActivity njActivity = (NinJumpActivity) activity;

         disabled = njActivity.areAdsDisabled();
      }
      return disabled;
   }

   // Social
   private static String processSocialString(String str)
   {
      String processed = str;
      BFSThirdPartyRegistry registry = BFSThirdPartyRegistry.getInstance();

      processed = processed.replace("{PRODUCT}", registry.query("platform.value", "application_name"));
      processed = processed.replace("{PLATFORM}", registry.query("platform.value", "application_type"));
      NinJumpApplication app = (NinJumpApplication) BFSRuntimeStore.getMainApplicationInstance();
      if (app.checkBuildConfigurationParameter("target-storefront", "amazon"))
      {
         processed = processed.replace("{URL}", registry.query("platform.value", "application_url_amazon"));
      }
      else
      {
         processed = processed.replace("{URL}", registry.query("platform.value", "application_url_google"));
      }
      return processed;
   }

   /**
    * Decodes the UTF-32LE tweet, and when it decodes to a non-null string, posts it through the
    * Twitter add-on on the main thread. If there is no network connection at that moment, the
    * error dialog is shown instead.
    */
   public static void postToTwitter(byte[] tweet)
   {
      BFSEngineActivity activity = (BFSEngineActivity) BFSRuntimeStore.getMainActivityInstance();
      if (activity == null)
      {
         BFSDebug.e("njdx", "BridgeDelegate.postToTwitter(): Activity is null!");
      }
      else
      {
         final BFSTwitterAddon addon = (BFSTwitterAddon) activity.getAddonByName("BFSTwitterAddon");
         if (addon != null)
         {
            final String tweetString = BFSStringUtilities.stringFromUTF32LEBytes(tweet);
            if (tweetString == null)
            {
               BFSDebug.e("njdx", "BridgeDelegate.postToTwitter(): tweetString is null");
            }
            else
            {
               runOnMainThread(new Runnable() {
                  public void run()
                  {
                     // Connectivity is checked inside the runnable, so it reflects the state when
                     // the post actually runs, not when the engine asked.
                     if (BFSDeviceInfo.isConnectedToNetwork())
                     {
                        addon.tweet(processSocialString(tweetString));
                     }
                     else
                     {
                        showErrorMessage("Network Error", "No network connection. Try again later.");
                     }
                  }
               });
            }
         }
      }
   }

   /**
    * Posts to Facebook through the add-on. The caption is placeholder-processed, or empty if it
    * fails to decode, and the feed name, picture URL and store link come from the registry.
    * Without a network connection the error dialog is shown instead.
    */
   public static void postToFacebook(byte[] caption)
   {
      BFSEngineActivity activity = (BFSEngineActivity) BFSRuntimeStore.getMainActivityInstance();
      if (activity == null)
      {
         BFSDebug.e("njdx", "BridgeDelegate.postToFacebook(): Activity is null!");
      }
      else
      {
         final BFSFacebookAddon addon = (BFSFacebookAddon) activity.getAddonByName("BFSFacebookAddon");
         if (addon != null)
         {
            final String captionString = BFSStringUtilities.stringFromUTF32LEBytes(caption);
            runOnMainThread(new Runnable() {
               public void run()
               {
                  if (BFSDeviceInfo.isConnectedToNetwork())
                  {
                     String feedName = BFSThirdPartyRegistry.getInstance().query("social.value", "facebook", "feed_name");
                     String pictureUrl = BFSThirdPartyRegistry.getInstance().query("social.value", "facebook", "feed_picture_url");
                     String url;
                     // Picks the store link by the same target-storefront test as
                     // processSocialString, but passes it as a separate link argument, not inside
                     // the caption.
                     if (((NinJumpApplication) BFSRuntimeStore.getMainApplicationInstance()).checkBuildConfigurationParameter(
                           "target-storefront", "amazon"))
                     {
                        url = BFSThirdPartyRegistry.getInstance().query("platform.value", "application_url_amazon");
                     }
                     else
                     {
                        url = BFSThirdPartyRegistry.getInstance().query("platform.value", "application_url_google");
                     }
                     addon.postToFacebook("", (captionString != null ? processSocialString(captionString) : ""), feedName, url, "", pictureUrl);
                  }
                  else
                  {
                     showErrorMessage("Network Error", "No network connection. Try again later.");
                  }
               }
            });
         }
      }
   }

   /**
    * Decodes subject and body from UTF-32LE before switching threads, then builds and sends the
    * email on the main thread. A part that decodes to null becomes an empty string rather than
    * being processed.
    */
   public static void sendEmail(byte[] subject, byte[] body)
   {
      BFSEngineActivity activity = (BFSEngineActivity) BFSRuntimeStore.getMainActivityInstance();
      if (activity == null)
      {
         BFSDebug.e("njdx", "BridgeDelegate.sendEmail(): Activity is null!");
      }
      else
      {
         final BFSEmailActivityAddon addon = (BFSEmailActivityAddon) activity.getAddonByName("BFSEmailApplicationAddon");
         if (addon != null)
         {
            final String subjectString = BFSStringUtilities.stringFromUTF32LEBytes(subject);
            final String bodyString = BFSStringUtilities.stringFromUTF32LEBytes(body);
            runOnMainThread(new Runnable() {
               public void run()
               {
                  BFSEmailActivityAddon.Email email = new BFSEmailActivityAddon.Email();
                  email.setSubject(subjectString != null ? processSocialString(subjectString) : "");
                  // The body goes in as HTML after placeholder substitution, so any markup in the
                  // engine's text is passed through unchanged.
                  email.setHTMLBody(bodyString != null ? processSocialString(bodyString) : "");
                  addon.sendEmail(email);
               }
            });
         }
      }
   }

   /**
    * Increments the persisted request counter on every call and decides from the value read before
    * the increment. For example, on the first call the stored value is 0, so 1 is written and
    * nothing is shown. On the 21st call the value read is 20, so the dialog appears; it appears
    * again on the 41st call, and so on.
    */
   public static void showRatingsDialog()
   {
      BFSEngineApplication app = (BFSEngineApplication) BFSRuntimeStore.getMainApplicationInstance();
      if (app == null)
      {
         BFSDebug.e("njdx", "BridgeDelegate.showRatingsDialog(): Application is null!");
      }
      else
      {
         SharedPreferences prefs = app.getApplicationPreferences();
         int numRequests = prefs.getInt(PREFS_RATINGS_REQUEST_COUNT, 0);

         SharedPreferences.Editor editor = prefs.edit();
         editor.putInt(PREFS_RATINGS_REQUEST_COUNT, numRequests + 1);
         // commit writes the new count synchronously, so it survives even if the process ends
         // right after this call.
         editor.commit();

         final BFSEngineApplication anApp = app;

         // Only ask for a rating on every 20th request
         if ((numRequests != 0) && (numRequests % 20 == 0))
         {
            runOnMainThread(new Runnable() {
               public void run()
               {
                  // Uses the same target-storefront parameter as the social code to choose which
                  // store's rating page the dialog points to.
                  if (anApp.checkBuildConfigurationParameter("target-storefront", "amazon"))
                  {
                     BFSRatingsDialog.showRateDialog(BFSRatingsDialog.StoreFront.Amazon);
                  }
                  else
                  {
                     BFSRatingsDialog.showRateDialog(BFSRatingsDialog.StoreFront.Google);
                  }
               }
            });
         }
      }
   }
}
