package jp.obririx.android.common.iab;

import android.app.NativeActivity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingConfig;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.InAppMessageResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link NativeActivity} with Konami's IAB precedure.
 */
public class KonamiIabBaseNativeActivity extends NativeActivity {
    /** Activity tag */
    public static final String TAG = KonamiIabBaseNativeActivity.class.getSimpleName();

    /**
     * Created with the activity itself and TAG, so the client can start billing flows on this
     * activity and log under the same tag.
     */
    private final KonamiIabClient konamiIabClient = new KonamiIabClient(this, TAG);

    /**
     * Filled only by the getItemDetails callback and keyed by SKU. The String overloads of buyItem
     * and upgradeSubscription can only use entries that were loaded here first. A later load with
     * the same SKU replaces the earlier entry, and nothing here ever removes one.
     */
    private Map<String, SkuDetails> mSkuMap = new HashMap<>();
    /**
     * Filled only by the getItemProductDetails callback and keyed by product id, under the same
     * rules as mSkuMap. upgradeSubscription and getReceipt read both maps with the same id.
     */
    private Map<String, ProductDetails> mProductMap = new HashMap<>();

    /**
     * Initialize IAB from first time.
     *
     * @param listener listener if initialize is done or error.
     */
    protected void initializeIAB(final KonamiIabInitializationFinishedListener listener) {
        // Purchase results are passed to the UI thread before reaching native code, so
        // nativeOnBuyFinished runs on the UI thread whichever thread the client calls back on.
        konamiIabClient.initializeIAB(listener,
                new OnBuyFinishedListener() {
                    @Override
                    public void onBuyFinished(
                            final BillingResult result,
                            final Purchase purchase) {
                        KonamiIabBaseNativeActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                KonamiIabBaseNativeActivity.this.nativeOnBuyFinished(result, purchase);
                            }
                        });
                    }
                });
    }

    /**
     * Initialize IAB from first time.
     * The initialization result is passed to {@link #nativeKonamiIabInitializationFinished(boolean)}.
     */
    protected void initializeIAB() {
        konamiIabClient.initializeIAB(
                new KonamiIabInitializationFinishedListener() {
                    @Override
                    public void onInitializationFinished(final boolean result) {
                        // Unlike the buy result, this result is not passed to the UI thread. It
                        // reaches native code on whatever thread the client calls the listener
                        // from.
                        KonamiIabBaseNativeActivity.this.nativeKonamiIabInitializationFinished(result);
                    }
                },
                new OnBuyFinishedListener() {
                    @Override
                    public void onBuyFinished(
                            final BillingResult result,
                            final Purchase purchase) {
                        KonamiIabBaseNativeActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                KonamiIabBaseNativeActivity.this.nativeOnBuyFinished(result, purchase);
                            }
                        });
                    }
                });
    }

    /**
     * Initialize IAB from first time without an initialization listener.
     *
     * @param productType ignored.
     * @param enableAll ignored.
     * @deprecated
     */
    @Deprecated
    protected void initializeIAB(final String productType, final boolean enableAll) {
        // Both arguments are dropped and the listener overload is called with null, so any caller
        // that wants the initialization result must use another overload.
        initializeIAB(null);
    }

    /**
     * Check whether device can make payment or not.
     *
     * @return true if device can make payment.
     */
    public boolean canMakePayment() {
        return konamiIabClient.canMakePayment();
    }

    /**
     * Get Billing Client connection state.
     */
    public int getConnectionState() {
        return konamiIabClient.getConnectionState();
    }

    /**
     * Set is need to acknowledge purchase after call callback or not.
     *
     * @param isAcknowledge true if need.
     */
    public void isAcknowledgeOnPurchase(final boolean isAcknowledge) {
        konamiIabClient.isAcknowledgeOnPurchase(isAcknowledge);
    }

    /**
     * Get is acknowledge on purchase.
     *
     * @return true if acknowledge on purchase.
     */
    public boolean isAcknowledgeOnPurchase() {
        return konamiIabClient.isAcknowledgeOnPurchase();
    }

    /**
     * Set is need to restart connection on disconnected or not.
     *
     * @param isRestart true if need.
     */
    public void isRestartConnectionOnDisconnected(final boolean isRestart) {
        konamiIabClient.isRestartConnectionOnDisconnected(isRestart);
    }

    /**
     * Get is restart connection on disconnected.
     *
     * @return true if need to restart connection on disconnected
     */
    public boolean isRestartConnectionOnDisconnected() {
        return konamiIabClient.isRestartConnectionOnDisconnected();
    }

    /**
     * This will be replace with {@link #getProduct(Purchase)} , for planning for the future , please use best to avoid using deprecation.
     *
     * @deprecated
     */

    @Deprecated
    public String getSku(final Purchase purchase) {
        return konamiIabClient.getSku(purchase);
    }

    /**
     * Get Product from {@link Purchase}
     *
     * @param purchase {@link Purchase}
     * @return Product id or null if error.
     */
    public String getProduct(final Purchase purchase) {
        return konamiIabClient.getProduct(purchase);
    }

    /**
     * This will be replace with {@link #getProduct(PurchaseHistoryRecord)} , for planning for the future , please use best to avoid using deprecation.
     *
     * @deprecated
     */

    @Deprecated
    public String getSku(final PurchaseHistoryRecord purchaseHistoryRecord) {
        return konamiIabClient.getSku(purchaseHistoryRecord);
    }

    /**
     * Get Product from {@link PurchaseHistoryRecord}
     *
     * @param purchaseHistoryRecord {@link PurchaseHistoryRecord}
     * @return Product id or null if error.
     */
    public String getProduct(final PurchaseHistoryRecord purchaseHistoryRecord) {
        return konamiIabClient.getProduct(purchaseHistoryRecord);
    }

    /**
     * Check whether feature in-app message is supported or not.
     *
     * @return {code true} if supports.
     */
    public boolean isInAppMessagingSupported() {
        return konamiIabClient.isInAppMessagingSupported();
    }

    /**
     * Check whether feature price change confirmation is supported or not.
     *
     * @return {code true} if supports.
     */
    public boolean isPriceChangeConfirmationSupported() {
        return konamiIabClient.isPriceChangeConfirmationSupported();
    }

    /**
     * Check whether feature subscription is supported or not.
     *
     * @return {code true} if supports.
     */
    public boolean isSubscriptionsSupported() {
        return konamiIabClient.isSubscriptionsSupported();
    }

    /**
     * Check whether feature subscription upgrade/downgrade or not.
     *
     * @return {code true} if supports.
     */
    public boolean isSubscriptionUpgradeSupported() {
        return konamiIabClient.isSubscriptionUpgradeSupported();
    }

    /**
     * Check whether you can get ProductDetails or not.
     *
     * @return {code true} if supports.
     */
    public boolean isProductDetailsSupported() {
        return konamiIabClient.isProductDetailsSupported();
    }

    /**
     * This will be replace with {@link #buyItem(ProductDetails, int, String, String)}  buyItem} , for planning for the future , please use best to avoid using deprecation.
     *
     * @deprecated
     */

    @Deprecated
    public int buyItem(final SkuDetails skudetails,
                       final String developerPayload,
                       final String obfuscateAccountID) {
        return konamiIabClient.buyItem(skudetails, developerPayload, obfuscateAccountID).getResponseCode();
    }

    /**
     * Starts the buy purchase flow.
     *
     * @param productDetails        Product details
     * @param offer                 Selected offer subscription id
     * @param obfuscateAccountId    account id
     * @param developerData         payload string format for developer IAB call function.
     */
    public void buyItem(final ProductDetails productDetails,
                        final int offer,
                        final String obfuscateAccountId,
                        final String developerData) {
        // The client's result is dropped, so callers of this overload only learn the outcome
        // through nativeOnBuyFinished.
        konamiIabClient.buyItem(productDetails, offer, obfuscateAccountId, developerData);
    }

    /**
     * This will be replace with {@link #buyItem(String, int, String, String)} buyItem} , for planning for the future , please use best to avoid using deprecation.
     *
     * @deprecated
     */

    @Deprecated
    public int buyItem(String sku, String obfuscateAccountID, String developerPayload) {
        // Only details already cached by getItemDetails can be bought here. On a miss,
        // DEVELOPER_ERROR is reported twice: once through nativeOnBuyFinished, called directly on
        // the caller's thread rather than the UI thread, and once as the return value.
        SkuDetails skuDetails = mSkuMap.get(sku);
        if (skuDetails != null) {
            return konamiIabClient.buyItem(skuDetails, developerPayload, obfuscateAccountID).getResponseCode();
        } else {
            // SKU should use getItemDetail function first and always use cached SKU,so close this case.
            nativeOnBuyFinished(BillingResult
                    .newBuilder()
                    .setResponseCode(BillingResponseCode.DEVELOPER_ERROR)
                    .build(), null);
            return BillingResponseCode.DEVELOPER_ERROR;
        }
    }

    /**
     * Starts the buy purchase flow.
     *
     * @param productId             Product id
     * @param offer                 Selected offer subscription id
     * @param obfuscateAccountId    account id
     * @param developerData         payload string format for developer IAB call function.
     */
    public int buyItem(final String productId,
                       final int offer,
                       final String obfuscateAccountId,
                       final String developerData) {
        // Only ProductDetails cached by getItemProductDetails can be bought here. A miss reports
        // DEVELOPER_ERROR both through nativeOnBuyFinished on the caller's thread and as the
        // return value.
        ProductDetails productDetails = mProductMap.get(productId);
        if (productDetails != null) {
            return konamiIabClient.buyItem(productDetails, offer, obfuscateAccountId, developerData);
        } else {
            // Product should use getItemProductDetails function first and always use cached ProductDetails,so close this case.
            nativeOnBuyFinished(BillingResult
                    .newBuilder()
                    .setResponseCode(BillingResponseCode.DEVELOPER_ERROR)
                    .build(), null);
            return BillingResponseCode.DEVELOPER_ERROR;
        }
    }

    public void getInventory(final String product) {
        // The query is started on the UI thread, and this method returns before any result exists.
        // The result reaches native code through the listener on whatever thread the client uses.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                konamiIabClient.getInventory(product, new OnGetInventoryFinishedListener() {
                    @Override
                    public void onGetInventoryFinished(final BillingResult result, final List<Purchase> inventory) {
                        nativeOnGetInventoryFinished(result, inventory);
                    }
                });
            }
        });
    }

    /**
     * This will be replace with {@link #getItemProductDetails(String, String[])} getItemProducttDetails} , for planning for the future , please use best to avoid using deprecation.
     *
     * @deprecated
     */

    @Deprecated
    public void getItemDetails(final String productType, final String[] skus) {
        final List<SkuDetails> skudetailsResult = new ArrayList<SkuDetails>();
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                konamiIabClient.getItemDetails(productType, skus, new OnGetItemDetailsFinishedListener() {
                    @Override
                    public void onGetItemDetailsFinished(final BillingResult billingResult, final List<SkuDetails> skuDetails) {
                        // The cache is updated only when the response is OK and the list is not
                        // null. Native code is told in every case, even when the list is null.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetails != null) {
                            skudetailsResult.addAll(skuDetails);
                            for (SkuDetails item : skuDetails) {
                                mSkuMap.put(item.getSku(), item);
                            }
                        } else {
                            Log.d(TAG, "getItemDetail Failed Result:" + billingResult.getResponseCode());
                        }
                        // The cache is filled before native code is notified, so a buyItem call
                        // made from inside the native callback can already find these SKUs.
                        nativeOnGetItemDetailsFinished(billingResult, skuDetails);
                    }
                });
            }
        });
    }

    /**
     * This function is use for get Items {@link ProductDetails} by Product Id
     *
     * @param productType {@link BillingClient.ProductType}
     * @param productIds  List of product id(s).
     */
    public void getItemProductDetails(final @BillingClient.ProductType String productType, final String[] productIds) {
        final List<ProductDetails> productDetailsResult = new ArrayList<>();
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                konamiIabClient.getItemProductDetails(productType, productIds, new OnGetItemProductDetailsFinishedListener() {
                    @Override
                    public void onGetItemProductDetailsFinished(final BillingResult billingResult, final List<ProductDetails> productDetails) {
                        // The cache is updated only when the response is OK and the list is not
                        // null. Any other result is only logged before being passed on.
                        if (billingResult.getResponseCode() == BillingResponseCode.OK && productDetails != null) {
                            Log.d(TAG, "ProductDetails respond OK: "+billingResult.getResponseCode());

                            productDetailsResult.addAll(productDetails);
                            for (ProductDetails productDetail : productDetails) {
                                mProductMap.put(productDetail.getProductId(), productDetail);
                            }
                        } else {
                            Log.w(TAG, "getItemProductDetails Failed Result:" + billingResult.getResponseCode());
                        }
                        // Runs after the cache update, so the native callback can call
                        // buyItem(String, int, String, String) for these ids right away.
                        nativeOnGetItemProductDetailsFinished(billingResult, productDetails);
                    }
                });
            }
        });
    }

    /**
     * This will be replace with {@link #getItemProductDetails(String, String[])} , for planning for the future , please use best to avoid using deprecation.
     *
     * @deprecated
     */

    @Deprecated
    public void getItemDetails1(final String[] skus) {
        // Always queries one-time (INAPP) items; subscriptions need getItemDetails with an
        // explicit type.
        getItemDetails(BillingClient.SkuType.INAPP, skus);
    }

    /**
     * This will be replace with {@link #getItemProductDetails(String, String[])} , for planning for the future , please use best to avoid using deprecation.
     *
     * @deprecated
     */
    @Deprecated
    public void getItemDetail(final String productType, final String sku) {
        // Wraps the single SKU in a one-element array so the multi-SKU path and its caching are
        // reused.
        final String[] skuList = {sku};
        getItemDetails(productType, skuList);
    }

    /**
     * Show in app message.
     *
     * @return response code see {@link BillingResponseCode} code.
     */
    public int showInAppMessages() {
        OnShowInAppMessageFinishedListener listener = new OnShowInAppMessageFinishedListener() {
            @Override
            public void onShowInAppMessageFinished(InAppMessageResult inAppMessageResult) {
                nativeOnShowInAppMessageFinished(inAppMessageResult);
            }
        };
        // Returns the code from starting the request; the message outcome comes later through
        // nativeOnShowInAppMessageFinished.
        return konamiIabClient.showInAppMessages(listener).getResponseCode();
    }

    public void consumeItem(final Purchase purchase) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                konamiIabClient.consumeItem(purchase, new OnConsumeFinishedListener() {
                    @Override
                    public void onConsumeFinished(final BillingResult result, final Purchase purchase) {
                        nativeOnConsumeFinished(result, purchase);
                    }
                });
            }
        });
    }

    public void queryPurchaseHistoryAsync(final String product) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                konamiIabClient.queryPurchaseHistoryAsync(product, new OnQueryPurchaseHistoryAsyncFinishedListener() {
                    @Override
                    public void onQueryPurchaseHistoryAsyncFinished(final BillingResult result, List<PurchaseHistoryRecord> list) {
                        nativeOnQueryPurchaseHistoryAsyncFinished(result, list);
                    }
                });
            }
        });
    }

    /**
     * This will be replace with {@link #upgradeSubscription(String, String, String, int)} upgradeSubscription} , for planning for the future , please use best to avoid using deprecation.
     *
     * @deprecated
     */

    @Deprecated
    public int upgradeSubscription(final SkuDetails skudetails, final String obfuscateAccountID, final String oldSkuPurchaseToken, final int prorationMode) {
        return konamiIabClient.upgradeSubscription(skudetails, obfuscateAccountID, oldSkuPurchaseToken, prorationMode).getResponseCode();
    }

    /**
     * Starts the subscription upgrade/downgrade flow with cached product or SKU details.
     *
     * @param productId             Product id
     * @param obfuscateAccountId    account id
     * @param oldPurchaseToken      purchase token of the subscription being replaced
     * @param prorationMode         proration mode
     * @deprecated
     */
    @Deprecated
    public int upgradeSubscription(final String productId,
                                   final String obfuscateAccountId,
                                   final String oldPurchaseToken,
                                   final int prorationMode) {
        // If both caches hold the same id, the ProductDetails entry wins and the SkuDetails entry
        // is ignored.
        int responseCode = BillingResponseCode.DEVELOPER_ERROR;
        ProductDetails productDetails = mProductMap.get(productId);
        SkuDetails skuDetails = mSkuMap.get(productId);

        if (productDetails != null) {
            responseCode = konamiIabClient.upgradeSubscription(productDetails, obfuscateAccountId, oldPurchaseToken, prorationMode).getResponseCode();
        } else if (skuDetails != null) {
            responseCode = konamiIabClient.upgradeSubscription(skuDetails, obfuscateAccountId, oldPurchaseToken, prorationMode).getResponseCode();
        } else {
            // When neither cache has the id, this reports through the buy callback on the caller's
            // thread, just like the buyItem misses.
            nativeOnBuyFinished(BillingResult
                    .newBuilder()
                    .setResponseCode(BillingResponseCode.DEVELOPER_ERROR)
                    .build(), null);
            responseCode = BillingResponseCode.DEVELOPER_ERROR;
        }
        return responseCode;
    }

    @Deprecated
    public String getReceipt(Purchase purchase) {
        JSONObject json = new JSONObject();
        try {
            json.put("receipt", purchase.getOriginalJson());
            json.put("signature", purchase.getSignature());

            // Assumes at least one SKU. An empty list makes get(0) throw
            // IndexOutOfBoundsException, which the JSONException handler does not catch.
            SkuDetails detail = getCachedItemDetail(purchase.getSkus().get(0));
            if (detail != null) {
                // Prices are stored in micros, so 1990000 becomes 1.99.
                json.put("price", detail.getPriceAmountMicros() / 1000000.0);
                json.put("currency", detail.getPriceCurrencyCode());
            } else {
                // The ProductDetails cache is read only when no SkuDetails entry exists for the
                // first SKU.
                ProductDetails productDetail = getCachedItemProductDetails(purchase.getProducts().get(0));
                if (productDetail != null) {
                    String productType = productDetail.getProductType();
                    switch (productType) {
                        case BillingClient.ProductType.INAPP: {
                            ProductDetails.OneTimePurchaseOfferDetails data = productDetail.getOneTimePurchaseOfferDetails();
                            json.put("price", data.getPriceAmountMicros() / 1000000.0);
                            json.put("currency", data.getPriceCurrencyCode());
                            break;
                        }
                        case BillingClient.ProductType.SUBS: {
                            // A price is written only when there is exactly one offer with exactly
                            // one pricing phase. Otherwise only an error entry is added, and the
                            // JSON has no price or currency keys.
                            if (productDetail.getSubscriptionOfferDetails().size() != 1 ||
                                    productDetail.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().size() != 1) {
                                // The key literally includes the colon and trailing space, so
                                // readers must match "error: " exactly.
                                json.put("error: ", "Multiple data or none at all.");
                            } else {
                                ProductDetails.PricingPhase data = productDetail.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0);
                                json.put("price", data.getPriceAmountMicros() / 1000000.0);
                                json.put("currency", data.getPriceCurrencyCode());
                            }
                            break;
                        }
                        default: {
                            json.put("error: ", "Unexpected ProductType");
                            break;
                        }
                    }
                } else {
                    // With nothing cached, price 0 is paired with "XXX", the ISO 4217 code for no
                    // currency.
                    json.put("price", 0);
                    json.put("currency", "XXX");
                }
            }
        } catch (JSONException e) {
            // Any JSON failure discards the entries already written and returns an empty object.
            return "{}";
        }

        return json.toString();
    }

    /**
     * This will be replace with {@link #getCachedItemProductDetails(String productId)} getCachedItemProductDetails} , for planning for the future , please use best to avoid using deprecation.
     *
     * @deprecated
     */
    @Deprecated
    public SkuDetails getCachedItemDetail(final String sku) {
        // Returns null when the SKU was never loaded through getItemDetails.
        SkuDetails details = mSkuMap.get(sku);
        if (details != null) {
            return details;
        }
        return null;
    }

    public ProductDetails getCachedItemProductDetails(final String productId) {
        // Returns null when the id was never loaded through getItemProductDetails.
        ProductDetails productDetails = mProductMap.get(productId);
        if (productDetails != null) {
            return productDetails;
        }
        return null;
    }

    public void acknowledgePurchase(final Purchase purchase) {
        OnAcknowledgeFinishedListener listener = new OnAcknowledgeFinishedListener() {
            @Override
            public void onAcknowledgeFinished(BillingResult billingResult) {
                nativeOnAcknowledgeFinished(billingResult);
            }
        };
        // Only the purchase token is passed on. A null purchase throws here, before the client is
        // called.
        konamiIabClient.acknowledgePurchase(purchase.getPurchaseToken(), listener);
    }

    public void getBillingConfigAsync() {
        OnGetBillingConfigFinishedListener listener = new OnGetBillingConfigFinishedListener() {
            @Override
            public void onGetBillingConfigFinished(BillingResult billingResult, BillingConfig billingConfig) {
                nativeOnGetBillingConfigFinished(billingResult, billingConfig);
            }
        };
        // The result arrives through nativeOnGetBillingConfigFinished, not as a return value.
        konamiIabClient.getBillingConfigAsync(listener);
    }

    /**
     * The native methods are bound through JNI by package, class and method name, so renaming or
     * moving any of them, or changing its signature, breaks the binding at call time.
     */
    public native void nativeKonamiIabInitializationFinished(boolean result);

    /**
     * Called from the UI-thread relay set up in initializeIAB, and also directly on the caller's
     * thread when a cache lookup fails.
     */
    public native void nativeOnBuyFinished(BillingResult result, Purchase purchase);

    public native void nativeOnGetInventoryFinished(BillingResult result, List<Purchase> purchase);

    /**
     * The list may be null when the query failed.
     */
    public native void nativeOnGetItemDetailsFinished(BillingResult result, List<SkuDetails> skuDetails);

    /**
     * The list may be null when the query failed.
     */
    public native void nativeOnGetItemProductDetailsFinished(BillingResult result, List<ProductDetails> productDetails);


    public native void nativeOnShowInAppMessageFinished(InAppMessageResult inAppMessageResult);


    public native void nativeOnConsumeFinished(BillingResult result, Purchase purchase);

    public native void nativeOnQueryPurchaseHistoryAsyncFinished(BillingResult result, List<PurchaseHistoryRecord> purchaseHistoryRecordList);

    public native void nativeOnAcknowledgeFinished(BillingResult billingResult);

    public native void nativeOnGetBillingConfigFinished(BillingResult billingResult, BillingConfig billingConfig);
}
