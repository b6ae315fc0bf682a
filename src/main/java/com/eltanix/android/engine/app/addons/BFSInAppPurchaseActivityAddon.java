/*
 * Tracks in-app purchases in a secure data store and keeps them in step with a server.
 * recordPurchase raises two per-product counts under a lock on the store: the total owned and the
 * amount not yet accepted by the server. reportPurchases then hands the pending products to a
 * background RecordOperation, which posts one request per product and subtracts what the server
 * accepted. restoreProducts runs a RestoreOperation thread that merges the server's counts into
 * the owned list. Results go back to the main thread as notifications and dialogs, and onCreate
 * must run before anything touches the store.
 */
package com.eltanix.android.engine.app.addons;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.eltanix.android.data.BFSSimpleSecureDataStore;
import com.eltanix.android.debug.BFSDebug;
import com.eltanix.android.engine.app.BFSActivityAddon;
import com.eltanix.android.engine.app.BFSRuntimeStore;
import com.eltanix.android.engine.app.notification.BFSNotificationCenter;
import com.eltanix.android.engine.platform.BFSDeviceInfo;
import com.eltanix.android.overmind.BFSOvermindNetworkException;
import com.eltanix.android.overmind.BFSOvermindSecurityException;
import com.eltanix.android.overmind.BFSOvermindServerException;
import com.eltanix.android.overmind.BFSOvermindSimpleRequest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base addon for in-app purchases. It keeps purchase counts in a secure data
 * store, reports new purchases to the server and restores earlier purchases
 * from it. Subclasses supply the platform specific purchasing code.
 */
public abstract class BFSInAppPurchaseActivityAddon extends BFSActivityAddon {
    /**
     * Store keys: the first holds each product's total owned count, the second the count still
     * waiting to be accepted by the server, the third the user key the server last returned.
     */
    private static final String PURCHASES_KEY = "__d12";
    private static final String PURCHASES_TO_REPORT_KEY = "__b06";
    private static final String USER_KEY_KEY = "__k34";

    /**
     * Element type of both stored product lists, pairing a product id with a count.
     */
    private static class Product implements Serializable {
        private static final long serialVersionUID = 6760317483737861076L;
        public String m_id = null;
        public int m_count = 0;

        public Product(String id, int count) {
            this.m_id = id;
            this.m_count = count;
        }

        @Override
        public boolean equals(Object object) {
            // Equality looks only at the id, so indexOf with a probe such as new Product(id, 0)
            // finds the stored entry whatever its count.
            if (object instanceof Product) return ((Product) object).m_id.equals(this.m_id);
            return false;
        }
    }

    /**
     * Set by any failed record request on a worker thread; onResume clears it and retries the
     * report.
     */
    private boolean m_lastReportFailed = false;

    /**
     * Returns the type of this addon.
     * 
     * @return Always returns {@link AddonType.InAppPurchase} for this addon.
     */
    public AddonType getType() {
        return AddonType.InAppPurchase;
    }

    /**
     * Runs on its own thread, started by reportPurchases with one parameter map per pending
     * product.
     */
    private class RecordOperation implements Runnable {
        private ArrayList<Map<String, String>> m_paramList = null;

        public RecordOperation(ArrayList<Map<String, String>> paramList) {
            this.m_paramList = paramList;
        }

        public void run() {
            // One report at a time, each sending the count pending when it is sent: overlapping
            // reports would otherwise send the same units twice.
            synchronized (RecordOperation.class) {
                report();
            }
        }

        private void report() {
            Iterator<Map<String, String>> itr = m_paramList.iterator();
            while (itr.hasNext()) {
                Map<String, String> params = itr.next();
                // Replaces the snapshot count with the pending count read now, so purchases
                // recorded after the snapshot was taken go out in this request.
                params.put("productcount", Integer.toString(getPendingCountForProduct(params.get("productid"))));

                BFSOvermindSimpleRequest req = new BFSOvermindSimpleRequest("/purchases/record");
                req.setParameters(params);

                try {
                    String productid = params.get("productid");
                    // productcount comes from Integer.toString, so it always parses.
                    int productcount = Integer.parseInt(params.get("productcount"));
                    BFSDebug.i("bfsplatform", String.format("BFSInAppPurchaseActivityAddon: Recording purchase: %s (%d)", productid, productcount));

                    // Blocks this worker thread until the server answers; a null response changes
                    // nothing, so the count stays pending and the failure flag is not set.
                    JSONObject response = req.synchronousRequest();
                    if (response != null) {
                        BFSDebug.i("bfsplatform", String.format("BFSInAppPurchaseActivityAddon: Successfully recorded purchase (%s)", productid));

                        // The lock keeps this read-modify-write from interleaving with
                        // recordPurchase, which rewrites the same list from another thread.
                        synchronized (m_store) {
                            ArrayList<Product> to_report = (ArrayList<Product>) m_store.readObject(PURCHASES_TO_REPORT_KEY);
                            if (to_report != null) {
                                Iterator<Product> pitr = to_report.iterator();
                                while (pitr.hasNext()) {
                                    Product product = pitr.next();
                                    if (product.m_id.equals(productid)) {
                                        // Subtracts only what was sent rather than zeroing the
                                        // entry: with 3 sent and a fourth purchase recorded
                                        // meanwhile, 4 - 3 leaves 1 pending. The entry stays in
                                        // the list at zero, so later reports still send a request
                                        // for it with count 0.
                                        product.m_count = Math.max(0, product.m_count - productcount);
                                        break;
                                    }
                                }

                                m_store.writeObject(PURCHASES_TO_REPORT_KEY, to_report);
                            }

                            // Update the user key whenever the server returns one
                            String userkey = response.optString("userkey");
                            if (userkey != null && userkey.length() > 0) {
                                m_store.writeString(USER_KEY_KEY, userkey);
                            }

                            // Flushes both the reduced pending count and any new user key in one
                            // step.
                            m_store.flush();
                        }
                    }
                } catch (BFSOvermindNetworkException e) {
                    // A failure affects only this product. The flag makes onResume retry, and the
                    // loop carries on with the remaining products.
                    BFSDebug.e("bfsplatform", "BFSINAppBillingActivityAddon$RecordOperation.run()", e);
                    m_lastReportFailed = true;
                } catch (BFSOvermindServerException e) {
                    BFSDebug.e("bfsplatform", "BFSINAppBillingActivityAddon$RecordOperation.run()", e);
                    m_lastReportFailed = true;
                } catch (BFSOvermindSecurityException e) {
                    BFSDebug.e("bfsplatform", "BFSINAppBillingActivityAddon$RecordOperation.run()", e);
                    m_lastReportFailed = true;
                } catch (Exception e) {
                    BFSDebug.e("bfsplatform", "BFSINAppBillingActivityAddon$RecordOperation.run()", e);
                    m_lastReportFailed = true;
                }
            }
        }
    }

    /**
     * Runs on its own thread, started by restoreProducts with the game and user ids. It overwrites
     * each local owned count with the server's count and collects one id per newly gained unit.
     */
    private class RestoreOperation implements Runnable {
        private Map<String, String> m_params = null;

        public RestoreOperation(Map<String, String> params) {
            this.m_params = params;
        }

        public void run() {
            BFSOvermindSimpleRequest req = new BFSOvermindSimpleRequest("/purchases/restore");
            req.setParameters(m_params);

            try {
                BFSDebug.i("bfsplatform", "BFSInAppPurchaseActivityAddon: Restoring purchases");
                JSONObject response = req.synchronousRequest();
                if (response != null) {
                    ArrayList<String> restored = new ArrayList<String>();

                    synchronized (m_store) {
                        ArrayList<Product> purchases = (ArrayList<Product>) m_store.readObject(PURCHASES_KEY);
                        if (purchases == null) {
                            purchases = new ArrayList<Product>();
                        }

                        // A response without a products array still writes the store and reports
                        // success with an empty list.
                        JSONArray array = response.optJSONArray("products");
                        if (array != null) {
                            int length = array.length();
                            for (int i = 0; i < length; i++) {
                                JSONObject object = array.optJSONObject(i);
                                if (object != null) {
                                    String productid = object.optString("product");

                                    String countStr = object.optString("count");
                                    int count = 0;
                                    // A missing or empty count counts as 0. A non-numeric one
                                    // throws inside the lock before anything is written, so the
                                    // store stays unchanged and the restore is reported as failed.
                                    if (countStr.length() > 0) {
                                        count = Integer.parseInt(countStr);
                                    }

                                    int difference = 0;
                                    boolean found = false;
                                    Iterator<Product> itr = purchases.iterator();
                                    while (itr.hasNext()) {
                                        Product product = itr.next();
                                        if (product.m_id.equals(productid)) {
                                            // Only gains are reported, but the local count always
                                            // takes the server value. Local 2 and server 5 give a
                                            // difference of 3 and a count of 5; local 2 and server
                                            // 1 give a difference of 0 and a count of 1.
                                            difference = Math.max(0, count - product.m_count);
                                            product.m_count = count;
                                            found = true;
                                            break;
                                        }
                                    }

                                    // A product unknown locally is added with the server count,
                                    // and the whole count is treated as newly restored.
                                    if (!found) {
                                        purchases.add(new Product(productid, count));
                                        difference = count;
                                    }

                                    // Adds the id once per restored unit, so the list's size is
                                    // the number of units restored and that size becomes the count
                                    // shown in the success dialog.
                                    for (int j = 0; j < difference; j++) {
                                        restored.add(productid);
                                    }
                                }
                            }
                        }

                        m_store.writeObject(PURCHASES_KEY, purchases);

                        // Keeps the user key the server returned, as the record path does, so the
                        // identifier dialogs can show it.
                        String userkey = response.optString("userkey");
                        if (userkey != null && userkey.length() > 0) {
                            m_store.writeString(USER_KEY_KEY, userkey);
                        }

                        m_store.flush();
                    }

                    // Publish the newly restored purchases
                    productsRestored(restored);
                }
            } catch (BFSOvermindNetworkException e) {
                // Each failure path ends in productRestoreFailed, which replaces the progress
                // dialog with the error dialog on the main thread.
                BFSDebug.e("bfsplatform", "BFSInAppBillingActivityAddon$RestoreOperation.run()", e);
                productRestoreFailed();
            } catch (BFSOvermindServerException e) {
                BFSDebug.e("bfsplatform", "BFSInAppBillingActivityAddon$RestoreOperation.run()", e);
                productRestoreFailed();
            } catch (BFSOvermindSecurityException e) {
                BFSDebug.e("bfsplatform", "BFSInAppBillingActivityAddon$RestoreOperation.run()", e);
                productRestoreFailed();
            } catch (Exception e) {
                BFSDebug.e("bfsplatform", "BFSInAppBillingActivityAddon$RestoreOperation.run()", e);
                productRestoreFailed();
            }
        }
    }

    /**
     * Dialog ids handled by onCreateDialog; they share the activity's dialog id space, so they
     * must not collide with the activity's other ids.
     */
    private static final int RESTORING_DIALOG = 9000500;
    private static final int USER_ID_DIALOG = 9000501;
    private static final int RESTORE_SUCCESS = 9000502;
    private static final int RESTORE_FAILED = 9000503;
    private static final int PURCHASE_UNAVAILABLE = 9000504;
    private static final int PURCHASE_FAILED = 9000505;

    private String m_userid = "";
    private String m_gameid = "";
    private BFSSimpleSecureDataStore m_store = null;
    /**
     * Written on the restore thread by productsRestored and read on the main thread when the
     * success dialog is built.
     */
    private int m_lastRestoreCount = 0;

    /**
     * Creates the addon.
     * 
     * @param activity The Activity for this addon
     * @param gameid The game identifier sent with server requests
     */
    public BFSInAppPurchaseActivityAddon(Activity activity, String gameid) {
        super(activity);
        // The device identifier is sent as the userid parameter of every record and restore
        // request.
        this.m_userid = BFSDeviceInfo.getDeviceUniqueIdentifier();
        this.m_gameid = gameid;
    }

    public void onCreate() {
        // The store is not created until here, and every method that reads or writes purchases
        // needs it, including the report started from onStart.
        m_store = new BFSSimpleSecureDataStore(m_activity, "__a13");
    }

    public void onStart() {
        // Resends anything still pending, such as purchases recorded earlier whose reports never
        // succeeded.
        reportPurchases();
    }

    public void onResume() {
        // The flag is cleared before the retry, so a failure during the retry sets it again for
        // the next resume.
        if (m_lastReportFailed) {
            m_lastReportFailed = false;
            reportPurchases();
        }
    }

    /**
     * Builds the dialog for one of this addon's ids and returns null for any other id.
     */
    public Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder = null;
        Dialog dialog = null;

        switch (id) {
            case RESTORING_DIALOG: {
                // An indeterminate progress dialog; productsRestored or productRestoreFailed
                // removes it when the restore thread finishes.
                dialog = ProgressDialog.show(m_activity, "", "Restoring purchases...", true);

                break;
            }

            case USER_ID_DIALOG: {
                builder = new AlertDialog.Builder(m_activity);
                builder.setTitle("Purchase Identifer").setMessage(String.format("This is your unique identifier: \n\n%s", m_store.readString(USER_KEY_KEY))).setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // removeDialog discards the cached dialog, so the next showDialog
                                // builds it again and picks up the current user key.
                                m_activity.removeDialog(USER_ID_DIALOG);
                            }
                        });
                dialog = builder.create();

                break;
            }

            case RESTORE_SUCCESS: {
                builder = new AlertDialog.Builder(m_activity);
                // The message is built when the dialog is created, from m_lastRestoreCount set by
                // productsRestored. Removing the dialog on OK lets a later restore show its own
                // count.
                builder.setTitle("Purchases Restored")
                        .setMessage(String.format("Restored %d purchases.\n\nID: %s", m_lastRestoreCount, m_store.readString(USER_KEY_KEY)))
                        .setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                m_activity.removeDialog(RESTORE_SUCCESS);
                            }
                        });
                dialog = builder.create();

                break;
            }

            case RESTORE_FAILED: {
                builder = new AlertDialog.Builder(m_activity);
                builder.setTitle("Restore Error").setMessage("Unable to restore purchases. Please try again later.").setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                m_activity.removeDialog(RESTORE_FAILED);
                            }
                        });
                dialog = builder.create();

                break;
            }

            case PURCHASE_UNAVAILABLE: {
                builder = new AlertDialog.Builder(m_activity);
                builder.setTitle("Purchasing Unavailable").setMessage("Purchasing is currently unavailable. Please try again later.").setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                m_activity.removeDialog(PURCHASE_UNAVAILABLE);
                            }
                        });
                dialog = builder.create();

                break;
            }

            case PURCHASE_FAILED: {
                builder = new AlertDialog.Builder(m_activity);
                builder.setTitle("Purchase Error").setMessage("Purchase failed. Please try again later.").setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                m_activity.removeDialog(PURCHASE_FAILED);
                            }
                        });
                dialog = builder.create();

                break;
            }

            default:
                break;
        }

        return dialog;
    }

    /**
     * Shows the purchase error dialog, for use after a subclass reports a failed purchase.
     */
    public void showPurchaseFailedErrorDialog() {
        m_activity.showDialog(PURCHASE_FAILED);
    }

    /**
     * Shows the dialog saying purchasing is unavailable.
     */
    public void showPurchasingUnavailableErrorDialog() {
        m_activity.showDialog(PURCHASE_UNAVAILABLE);
    }

    /**
     * Shows the stored user key so a user can note it.
     */
    public void showUserIdentifier() {
        m_activity.showDialog(USER_ID_DIALOG);
    }

    /**
     * Returns at once; the result comes later through the restore notifications and dialogs,
     * posted from the worker thread.
     */
    public boolean restoreProducts() {
        BFSDebug.d("bfsplatform", "BFSInAppPurchaseActivityAddon: Restoring prodcuts.");
        m_activity.showDialog(RESTORING_DIALOG);

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("gameid", this.m_gameid);
        params.put("userid", this.m_userid);

        Thread restore = new Thread(new RestoreOperation(params));
        restore.start();

        return true;
    }

    protected Integer getIntProperty(String key) {
        // Locks the store so reads do not interleave with the read-modify-write blocks on worker
        // threads.
        synchronized (m_store) {
            Integer retVal = m_store.readInt(key);
            return retVal;
        }
    }

    protected void setIntProperty(String key, Integer value) {
        // Each write is flushed right away, under the same lock as every other store update.
        synchronized (m_store) {
            m_store.writeInt(key, value);
            m_store.flush();
        }
    }


    /**
     * Returns the total owned count for the product, or 0 if no purchase list is stored or the
     * product is absent.
     */
    protected int getPurchaseCountForProduct(String productId) {
        ArrayList<Product> purchases = (ArrayList<Product>) m_store.readObject(PURCHASES_KEY);
        if (purchases != null) {
            Iterator<Product> itr = purchases.iterator();
            while (itr.hasNext()) {
                Product product = itr.next();
                if (product.m_id.equals(productId)) {
                    return product.m_count;
                }
            }
        }

        return 0;
    }

    /**
     * Returns the count not yet accepted by the server. With pending entries [a:2, b:1], "b" gives
     * 1 and an unknown id gives 0.
     */
    private int getPendingCountForProduct(String productId) {
        synchronized (m_store) {
            ArrayList<Product> to_report = (ArrayList<Product>) m_store.readObject(PURCHASES_TO_REPORT_KEY);
            int index = (to_report != null) ? to_report.indexOf(new Product(productId, 0)) : -1;
            return (index >= 0) ? to_report.get(index).m_count : 0;
        }
    }

    protected void purchaseFailedForProduct(final String productId) {
        // Posts to the main handler so listeners run on the main thread, even when a subclass
        // calls this from a billing callback thread.
        BFSRuntimeStore.getMainHandlerInstance().post(new Runnable() {
            public void run() {
                BFSNotificationCenter.getInstance().publish(BFSInAppPurchaseActivityAddon.NOTIFICATION_PURCHASE_FAILED, productId);
            }
        });
    }

    protected void purchaseUnavailableForProduct(final String productId) {
        // Posted to the main thread like the other purchase callbacks, carrying the product id.
        BFSRuntimeStore.getMainHandlerInstance().post(new Runnable() {
            public void run() {
                BFSNotificationCenter.getInstance().publish(BFSInAppPurchaseActivityAddon.NOTIFICATION_PURCHASE_UNAVAILABLE, productId);
            }
        });
    }

    protected void purchaseSuccessfulForProduct(final String productId) {
        // Only publishes the notification; recording the purchase is done separately through
        // recordPurchase.
        BFSRuntimeStore.getMainHandlerInstance().post(new Runnable() {
            public void run() {
                BFSNotificationCenter.getInstance().publish(BFSInAppPurchaseActivityAddon.NOTIFICATION_PURCHASE_SUCCESSFUL, productId);
            }
        });
    }

    protected void productsRestored(final ArrayList<String> productIds) {
        // Set before posting so the success dialog created by the posted runnable shows this
        // count.
        this.m_lastRestoreCount = productIds.size();
        BFSRuntimeStore.getMainHandlerInstance().post(new Runnable() {
            public void run() {
                BFSNotificationCenter.getInstance().publish(BFSInAppPurchaseActivityAddon.NOTIFICATION_RESTORE_PRODUCTS_SUCCESSFUL, productIds);

                // Removing the progress dialog before showing the result keeps only one of them on
                // screen.
                m_activity.removeDialog(RESTORING_DIALOG);
                m_activity.showDialog(RESTORE_SUCCESS);
            }
        });
    }

    protected void productRestoreFailed() {
        // The failure notification carries no product id.
        BFSRuntimeStore.getMainHandlerInstance().post(new Runnable() {
            public void run() {
                BFSNotificationCenter.getInstance().publish(BFSInAppPurchaseActivityAddon.NOTIFICATION_RESTORE_PRODUCTS_FAILED);

                m_activity.removeDialog(RESTORING_DIALOG);
                m_activity.showDialog(RESTORE_FAILED);
            }
        });
    }

    /**
     * Raises both the owned and the pending count by one under one lock. A first purchase of "x"
     * stores x:1 in both lists, and a second makes both 2.
     */
    protected void recordPurchase(String productId) {
        synchronized (m_store) {
            ArrayList<Product> purchases = (ArrayList<Product>) m_store.readObject(PURCHASES_KEY);
            if (purchases == null) {
                purchases = new ArrayList<Product>();
            }

            boolean found = false;
            Iterator<Product> itr = purchases.iterator();
            while (itr.hasNext()) {
                Product product = itr.next();
                if (product.m_id.equals(productId)) {
                    found = true;
                    product.m_count++;
                    break;
                }
            }

            if (!found) {
                purchases.add(new Product(productId, 1));
            }

            // The owned list is written before the pending list is read, and both writes are
            // flushed together below.
            m_store.writeObject(PURCHASES_KEY, purchases);

            // Reset so the pending-list search starts fresh.
            found = false;
            ArrayList<Product> to_report = (ArrayList<Product>) m_store.readObject(PURCHASES_TO_REPORT_KEY);
            if (to_report == null) {
                to_report = new ArrayList<Product>();
            }

            itr = to_report.iterator();
            while (itr.hasNext()) {
                Product product = itr.next();
                if (product.m_id.equals(productId)) {
                    found = true;
                    product.m_count++;
                    break;
                }
            }

            if (!found) {
                to_report.add(new Product(productId, 1));
            }

            m_store.writeObject(PURCHASES_TO_REPORT_KEY, to_report);

            m_store.flush();
        }

        // Starts the report only after the lock is released, because the report thread takes the
        // same lock.
        reportPurchases();
    }

    protected void reportPurchases() {
        // Takes a snapshot of the pending products. Each product becomes one request carrying its
        // whole pending count at the time it is sent.
        ArrayList<Map<String, String>> paramList = new ArrayList<Map<String, String>>();

        ArrayList<Product> to_report = (ArrayList<Product>) m_store.readObject(PURCHASES_TO_REPORT_KEY);
        if (to_report != null) {
            Iterator<Product> pitr = to_report.iterator();
            while (pitr.hasNext()) {
                Product product = pitr.next();

                HashMap<String, String> params = new HashMap<String, String>();
                params.put("productid", product.m_id);
                params.put("productcount", Integer.toString(product.m_count));
                params.put("userid", m_userid);
                params.put("gameid", m_gameid);
                paramList.add(params);

            }
        }

        // Starts no thread when nothing is pending or no pending list is stored.
        if (paramList.size() > 0) {
            Thread report = new Thread(new RecordOperation(paramList));
            report.start();
        }
    }

    /**
     * A notification broadcast when the purchase of an item has failed. The
     * object will be a String representing the productId.
     */
    public static final String NOTIFICATION_PURCHASE_FAILED = "4ca44b0a78a84fb26c4543a81e7606dba6e5710b";

    /**
     * A notification broadcast when a purchase of an item is unavailable at
     * this time. The object will be a String representing the productId.
     */
    public static final String NOTIFICATION_PURCHASE_UNAVAILABLE = "3ad59fe3375207a7420b71086909b94735dabe91";

    /**
     * A notification broadcast when the purchase of an item has succeeded. The
     * object will be a String representing the productId.
     */
    public static final String NOTIFICATION_PURCHASE_SUCCESSFUL = "03e50f29ce5e6f2bcb931e96235b6d1e66691cee";

    /**
     * A notification broadcast when the restore purchases process has
     * succeeded. The object will be an ArrayList of the newly restored
     * productId strings. It is broadcast every time the restore succeeds, even
     * if no new products were restored.
     */
    public static final String NOTIFICATION_RESTORE_PRODUCTS_SUCCESSFUL = "46dbec4afc9d3c9ab902453866cfebed3f49e7fd";

    /**
     * A notification broadcast when restoring purchased items fails. The
     * object is null.
     */
    public static final String NOTIFICATION_RESTORE_PRODUCTS_FAILED = "d89d039c8abbd447b96dfa29b8cace8e77acc544";

    /**
     * Registers the given product IDs with the platform billing service.
     * 
     * @param productIds A list of product IDs to be registered.
     */
    public abstract void registerProductIds(String[] productIds);

    /**
     * Returns whether purchases can currently be made.
     * 
     * @return True if the subclass wants to allow purchases to be attempted.
     */
    public abstract boolean canPurchase();

    /**
     * Starts the purchase of an item. If the purchase succeeds, the subclass
     * should call
     * {@link BFSInAppPurchaseActivityAddon#purchaseSuccessfulForProduct(String)
     * purchaseSuccessfulForProduct()}. If the purchase fails
     * purchaseFailedForProduct() should be called.
     * 
     * @param productId The productId that needs to be purchased by the user
     * @param userPurchased Whether the purchase was started by the user
     * @return <b>false</b> if the purchase could not be attempted, otherwise
     *         <b>true</b>.
     */
    public abstract boolean purchaseProductWithId(String productId, boolean userPurchased);

    /**
     * Return a formatted price for a productId.
     * 
     * @param productId The productId to get the price for.
     * @return A String containing the formatted price.
     */
    public abstract String getPriceForProduct(String productId);
}
