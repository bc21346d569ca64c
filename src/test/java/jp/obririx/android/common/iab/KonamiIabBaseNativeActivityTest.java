/*
 * Exercises the billing activity under Robolectric, with the static TestStore standing in for the
 * billing service and a subclass that records every native callback instead of calling into native
 * code. Each test drives the activity through the after helper. It clears the record, runs one
 * call, drains the main Looper so queued results are delivered, and returns the single recorded
 * callback of the expected name. Most tests begin with connectAndLoad, because buying, upgrading
 * and building receipts all look products up in caches that only the detail queries fill. Outcomes
 * are read from the BillingResult response code in slot 1 of each record.
 */
package jp.obririx.android.common.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient.ConnectionState;
import com.android.billingclient.api.BillingClient.ProductType;

import com.android.billingclient.api.BillingConfig;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.InAppMessageResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.TestStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KonamiIabBaseNativeActivityTest {
    /** Plays the native code's part: records each callback with its arguments. */
    public static class NativeCaller extends KonamiIabBaseNativeActivity {
        /**
         * Each entry is the callback's name followed by its arguments in declaration order, so
         * slot 1 is usually the BillingResult and slot 2 the payload. The after helper clears it
         * before every action.
         */
        final List<Object[]> calls = new ArrayList<>();

        public void nativeKonamiIabInitializationFinished(boolean result) { calls.add(new Object[] {"init", result}); }
        public void nativeOnBuyFinished(BillingResult result, Purchase purchase) { calls.add(new Object[] {"buy", result, purchase}); }
        public void nativeOnGetInventoryFinished(BillingResult result, List<Purchase> purchase) { calls.add(new Object[] {"inventory", result, purchase}); }
        public void nativeOnGetItemDetailsFinished(BillingResult result, List<SkuDetails> skuDetails) { calls.add(new Object[] {"skus", result, skuDetails}); }
        public void nativeOnGetItemProductDetailsFinished(BillingResult result, List<ProductDetails> productDetails) { calls.add(new Object[] {"products", result, productDetails}); }
        /**
         * This is the only callback whose slot 1 is not a BillingResult, so code() must not be
         * applied to its record.
         */
        public void nativeOnShowInAppMessageFinished(InAppMessageResult inAppMessageResult) { calls.add(new Object[] {"message", inAppMessageResult}); }
        public void nativeOnConsumeFinished(BillingResult result, Purchase purchase) { calls.add(new Object[] {"consume", result, purchase}); }
        public void nativeOnQueryPurchaseHistoryAsyncFinished(BillingResult result, List<PurchaseHistoryRecord> list) { calls.add(new Object[] {"history", result, list}); }
        public void nativeOnAcknowledgeFinished(BillingResult billingResult) { calls.add(new Object[] {"acknowledge", billingResult}); }
        public void nativeOnGetBillingConfigFinished(BillingResult billingResult, BillingConfig billingConfig) { calls.add(new Object[] {"config", billingResult, billingConfig}); }
    }

    /**
     * GEM and VIP use the older details shape with price_amount_micros. COIN uses a one-time offer
     * and PASS a single subscription pricing phase. The receipt test divides these micros by a
     * million: 1990000 gives 1.99, 120000000 gives 120.0 and 500000000 gives 500.0.
     */
    private static final String GEM = "{'productId':'gem','type':'inapp','price_amount_micros':1990000,'price_currency_code':'USD'}";
    private static final String VIP = "{'productId':'vip','type':'subs','price_amount_micros':990000,'price_currency_code':'USD'}";
    private static final String COIN = "{'productId':'coin','type':'inapp','oneTimePurchaseOfferDetails':{'priceAmountMicros':120000000,'priceCurrencyCode':'JPY'}}";
    private static final String PASS = "{'productId':'pass','type':'subs','subscriptionOfferDetails':[{'offerIdToken':'t',"
            + "'pricingPhases':[{'priceAmountMicros':500000000,'priceCurrencyCode':'JPY'}]}]}";

    private NativeCaller a;

    @Before
    public void setUp() throws Exception {
        // TestStore is used only through static calls, so it is reset and seeded again before
        // every test. Two entries serve the details query and two serve the product details query.
        TestStore.reset();
        TestStore.addSku(GEM);
        TestStore.addSku(VIP);
        TestStore.addProduct(COIN);
        TestStore.addProduct(PASS);
        // get() without setup() runs no lifecycle, so the activity starts unconnected; the first
        // test relies on this when it sees the feature checks report false.
        a = Robolectric.buildActivity(NativeCaller.class).get();
    }

    /** Runs the action and the main thread's queue; returns the one callback of that name. */
    private Object[] after(Runnable action, String callback) {
        a.calls.clear();
        action.run();
        // Results the action queued on the paused main Looper only reach the recorder once it is
        // idled, so searching before this line would find nothing.
        shadowOf(Looper.getMainLooper()).idle();
        Object[] found = null;
        for (Object[] call : a.calls) {
            if (call[0].equals(callback)) {
                // A second callback of the same name fails the test. When no callback of that name
                // arrives, the helper returns null, and callers that index the result fail there.
                assertNull("one " + callback, found);
                found = call;
            }
        }
        return found;
    }

    private static int code(Object[] call) {
        // This is valid only for records whose slot 1 is a BillingResult, which excludes
        // "message".
        return ((BillingResult) call[1]).getResponseCode();
    }

    /** Connects and loads the store's four products into the activity's caches. */
    private void connectAndLoad() {
        // Initialization comes first because queries made while disconnected fail and cache
        // nothing, as the details test shows.
        assertEquals(true, after(a::initializeIAB, "init")[1]);
        after(() -> a.getItemDetails(ProductType.INAPP, new String[] {"gem"}), "skus");
        after(() -> a.getItemDetails(ProductType.SUBS, new String[] {"vip"}), "skus");
        after(() -> a.getItemProductDetails(ProductType.INAPP, new String[] {"coin"}), "products");
        after(() -> a.getItemProductDetails(ProductType.SUBS, new String[] {"pass"}), "products");
    }

    @Test
    public void initializeConnectsReportsAndRestartsWhenAsked() {
        // Before initializeIAB every capability check reports false.
        assertFalse(a.canMakePayment() || a.isSubscriptionsSupported());
        assertEquals(true, after(a::initializeIAB, "init")[1]);
        assertTrue(a.canMakePayment() && a.isInAppMessagingSupported() && a.isPriceChangeConfirmationSupported()
                && a.isSubscriptionsSupported() && a.isSubscriptionUpgradeSupported() && a.isProductDetailsSupported());
        assertEquals(ConnectionState.CONNECTED, a.getConnectionState());

        // With restart off, a disconnect leaves the state DISCONNECTED and turns the capability
        // checks back to false.
        after(TestStore::disconnect, "init");
        assertEquals(ConnectionState.DISCONNECTED, a.getConnectionState());
        assertFalse(a.canMakePayment() || a.isSubscriptionsSupported());

        List<Boolean> results = new ArrayList<>();
        // This overload also hands each initialization result to the given listener, so results
        // collects one entry per connection.
        after(() -> a.initializeIAB(results::add), "init");
        // After restart is switched on, a disconnect brings the connection back. The listener then
        // receives a second true, which gives the two-element list checked below.
        a.isRestartConnectionOnDisconnected(true);
        after(TestStore::disconnect, "init");
        assertEquals(ConnectionState.CONNECTED, a.getConnectionState());
        assertEquals(List.of(true, true), results);
    }

    @Test
    public void detailsQueriesReportAndFillTheCaches() {
        after(a::initializeIAB, "init");
        // The unknown id "none" is dropped, so the list holds only the ids the store knows.
        assertEquals(1, ((List<?>) after(() -> a.getItemDetails(ProductType.INAPP, new String[] {"gem", "none"}), "skus")[2]).size());
        // gem is an in-app item, so a SUBS query finds nothing and returns an empty list rather
        // than null.
        assertEquals(0, ((List<?>) after(() -> a.getItemDetail(ProductType.SUBS, "gem"), "skus")[2]).size());
        // getItemDetails1 takes no product type and still finds the in-app gem.
        assertEquals(1, ((List<?>) after(() -> a.getItemDetails1(new String[] {"gem"}), "skus")[2]).size());
        assertEquals(1990000, a.getCachedItemDetail("gem").getPriceAmountMicros());
        // Only pass matches SUBS, and only returned products are cached, so coin, which was asked
        // for here as a subscription, stays uncached below.
        assertEquals(1, ((List<?>) after(() -> a.getItemProductDetails(ProductType.SUBS, new String[] {"pass", "coin"}), "products")[2]).size());
        assertEquals("pass", a.getCachedItemProductDetails("pass").getProductId());
        assertNull(a.getCachedItemProductDetails("coin"));

        // A failed query reaches native code with no list and caches nothing.
        TestStore.disconnect();
        Object[] failed = after(() -> a.getItemDetails1(new String[] {"vip"}), "skus");
        assertEquals(BillingResponseCode.SERVICE_DISCONNECTED, code(failed));
        // On failure the list slot is null, not empty, and the vip details are not cached.
        assertNull(failed[2]);
        assertNull(a.getCachedItemDetail("vip"));
    }

    @Test
    public void buyItemEndsCancelledUnpaidWithThePurchasePaidAndFailsUncached() {
        connectAndLoad();
        // A one-element array lets the lambdas hand back the synchronous return value of each buy
        // call.
        int[] returned = new int[1];
        // These are the four entry points: by sku id, by cached SkuDetails, by product id with
        // offer index 0, and by cached ProductDetails.
        for (Runnable buy : new Runnable[] {
                () -> returned[0] = a.buyItem("gem", "account", "payload"),
                () -> returned[0] = a.buyItem(a.getCachedItemDetail("gem"), "payload", "account"),
                () -> returned[0] = a.buyItem("pass", 0, "account", "data"),
                () -> a.buyItem(a.getCachedItemProductDetails("coin"), 0, "account", "data")}) {
            // The value is reset to OK on each pass, so a value from the previous pass is never
            // checked. The last overload writes nothing, so its pass checks this reset value.
            returned[0] = BillingResponseCode.OK;
            Object[] bought = after(buy, "buy");
            assertEquals(BillingResponseCode.OK, returned[0]);
            // Without TestStore.pay the flow launches with OK but ends USER_CANCELED with no
            // purchase.
            assertEquals(BillingResponseCode.USER_CANCELED, code(bought));
            assertNull(bought[2]);
        }
        // An id found in neither cache fails both ways: the call returns DEVELOPER_ERROR and the
        // buy callback reports it too.
        assertEquals(BillingResponseCode.DEVELOPER_ERROR, code(after(() -> returned[0] = a.buyItem("none", "account", "payload"), "buy")));
        assertEquals(BillingResponseCode.DEVELOPER_ERROR, returned[0]);
        assertEquals(BillingResponseCode.DEVELOPER_ERROR, code(after(() -> returned[0] = a.buyItem("none", 0, "account", "data"), "buy")));
        assertEquals(BillingResponseCode.DEVELOPER_ERROR, returned[0]);

        TestStore.pay();
        // With acknowledging on, the purchase handed to the buy callback is still unacknowledged,
        // while the later inventory shows it acknowledged.
        a.isAcknowledgeOnPurchase(true);
        Object[] bought = after(() -> a.buyItem("coin", 0, "account", "data"), "buy");
        assertEquals(BillingResponseCode.OK, code(bought));
        assertEquals("coin", a.getProduct((Purchase) bought[2]));
        assertFalse(((Purchase) bought[2]).isAcknowledged());
        List<?> inventory = (List<?>) after(() -> a.getInventory(ProductType.INAPP), "inventory")[2];
        assertTrue(((Purchase) inventory.get(0)).isAcknowledged());
    }

    @Test
    public void purchaseQueriesReportThroughTheirCallbacks() throws Exception {
        connectAndLoad();
        // This purchase was never bought through the store, so the store treats it as not owned.
        Purchase foreign = new Purchase("{'productId':'coin','purchaseToken':'foreign'}", "sig");
        // With nothing bought, both the inventory and the history come back as empty lists.
        assertEquals(List.of(), after(() -> a.getInventory(ProductType.INAPP), "inventory")[2]);
        assertEquals(List.of(), after(() -> a.queryPurchaseHistoryAsync(ProductType.INAPP), "history")[2]);
        assertEquals(BillingResponseCode.ITEM_NOT_OWNED, code(after(() -> a.consumeItem(foreign), "consume")));
        assertEquals(BillingResponseCode.ITEM_NOT_OWNED, code(after(() -> a.acknowledgePurchase(foreign), "acknowledge")));
        int[] returned = new int[1];
        // The call returns OK at once, and the result arrives separately as an InAppMessageResult
        // of NO_ACTION_NEEDED.
        Object[] message = after(() -> returned[0] = a.showInAppMessages(), "message");
        assertEquals(BillingResponseCode.OK, returned[0]);
        assertEquals(InAppMessageResult.InAppMessageResponseCode.NO_ACTION_NEEDED, ((InAppMessageResult) message[1]).getResponseCode());
        Object[] config = after(a::getBillingConfigAsync, "config");
        assertEquals(BillingResponseCode.OK, code(config));
        // The reported country is compared with the default locale's country.
        assertEquals(java.util.Locale.getDefault().getCountry(), ((BillingConfig) config[2]).getCountryCode());

        TestStore.pay();
        Purchase bought = (Purchase) after(() -> a.buyItem("coin", 0, "account", "data"), "buy")[2];
        // The same purchase can be acknowledged and then consumed. The consume callback passes
        // that purchase back, the inventory empties, and the history keeps one record.
        assertEquals(BillingResponseCode.OK, code(after(() -> a.acknowledgePurchase(bought), "acknowledge")));
        Object[] consumed = after(() -> a.consumeItem(bought), "consume");
        assertEquals(BillingResponseCode.OK, code(consumed));
        assertEquals(bought, consumed[2]);
        assertEquals(List.of(), after(() -> a.getInventory(ProductType.INAPP), "inventory")[2]);
        assertEquals(1, ((List<?>) after(() -> a.queryPurchaseHistoryAsync(ProductType.INAPP), "history")[2]).size());
    }

    @Test
    public void upgradeSubscriptionStartsFromEitherCacheAndFailsUncached() {
        connectAndLoad();
        int[] returned = new int[1];
        // These are the three routes: an id from the product cache, an id from the sku cache, and
        // the cached SkuDetails itself. The store is unpaid, so each launch returns OK and then
        // reports USER_CANCELED.
        for (Runnable upgrade : new Runnable[] {
                () -> returned[0] = a.upgradeSubscription("pass", "account", "old", 1),
                () -> returned[0] = a.upgradeSubscription("vip", "account", "old", 1),
                () -> returned[0] = a.upgradeSubscription(a.getCachedItemDetail("vip"), "account", "old", 1)}) {
            Object[] bought = after(upgrade, "buy");
            assertEquals(BillingResponseCode.OK, returned[0]);
            assertEquals(BillingResponseCode.USER_CANCELED, code(bought));
        }
        // An id found in neither cache fails synchronously and through the buy callback alike.
        assertEquals(BillingResponseCode.DEVELOPER_ERROR, code(after(() -> returned[0] = a.upgradeSubscription("none", "account", "old", 1), "buy")));
        assertEquals(BillingResponseCode.DEVELOPER_ERROR, returned[0]);
    }

    @Test
    public void receiptTakesThePriceFromTheCachesAndProductIdsFromPurchases() throws Exception {
        connectAndLoad();
        // The price is the cached micros divided by a million, with coin taken from its one-time
        // offer and pass from its first pricing phase. An uncached id gets 0.0 and currency XXX.
        String[][] expected = {{"gem", "1.99", "USD"}, {"coin", "120.0", "JPY"}, {"pass", "500.0", "JPY"}, {"none", "0.0", "XXX"}};
        for (String[] row : expected) {
            Purchase purchase = new Purchase("{'productId':'" + row[0] + "','purchaseToken':'t'}", "sig");
            JSONObject receipt = new JSONObject(a.getReceipt(purchase));
            // The receipt keeps the purchase's original JSON and signature unchanged beside the
            // price fields.
            assertEquals(purchase.getOriginalJson(), receipt.getString("receipt"));
            assertEquals("sig", receipt.getString("signature"));
            assertEquals(Double.parseDouble(row[1]), receipt.getDouble("price"), 0);
            assertEquals(row[2], receipt.getString("currency"));
        }
        // When a purchase lists several productIds, all four getters return the first one, "pass",
        // for purchases and history records alike.
        String json = "{'productIds':['pass','coin'],'purchaseToken':'t'}";
        Purchase purchase = new Purchase(json, "sig");
        PurchaseHistoryRecord record = new PurchaseHistoryRecord(json, "sig");
        assertEquals(List.of("pass", "pass", "pass", "pass"),
                List.of(a.getSku(purchase), a.getProduct(purchase), a.getSku(record), a.getProduct(record)));
    }
}
