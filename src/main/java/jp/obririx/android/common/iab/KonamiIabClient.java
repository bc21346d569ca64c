/*
 * Wraps the billing library's BillingClient for one activity. initializeIAB builds the client once
 * and connects it. After that, the query, purchase, consume and acknowledge methods forward each
 * request and pass the library's callback result on to the caller's listener. Purchase-flow
 * results arrive separately through mPurchasesUpdatedListener, which reports to the buy listener
 * saved by initializeIAB and can acknowledge purchases itself. Two caller-set flags control
 * automatic acknowledging and reconnecting. Only the status and feature checks test mBillingClient
 * for null, so every other method needs initializeIAB to have run first.
 */
package jp.obririx.android.common.iab;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingConfig;
import com.android.billingclient.api.BillingConfigResponseListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.InAppMessageParams;
import com.android.billingclient.api.InAppMessageResponseListener;
import com.android.billingclient.api.InAppMessageResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The IAB procedure on the billing library's {@link BillingClient}: connection, queries and
 * purchase flows started on the given activity, with results handed to the IAB listeners.
 */
public class KonamiIabClient {
    /**
     * Serves as the context for building the client and as the activity that billing flows and
     * in-app messages are shown on.
     */
    private final Activity mActivity;
    private final String mTag;

    /** Built by the first initializeIAB call; the activity is not attached to a context before. */
    private BillingClient mBillingClient;
    /**
     * Replaced on every initializeIAB call and read only when a purchase update arrives, so the
     * most recently given listener receives results.
     */
    private OnBuyFinishedListener mOnBuyFinishedListener;
    /**
     * Off by default; when on, purchased but unacknowledged items from a flow are acknowledged
     * right after the buy listener is told.
     */
    private boolean mIsAcknowledgeOnPurchase = false;
    /**
     * Off by default; when on, a dropped service connection triggers a new startConnection with
     * the same initialization listener.
     */
    private boolean mIsRestartConnectionOnDisconnected = false;

    /**
     * Hands each purchase to the buy listener, then acknowledges it when asked. Any result without
     * purchases reaches the listener once with a null purchase.
     */
    private final PurchasesUpdatedListener mPurchasesUpdatedListener = new PurchasesUpdatedListener() {
        // Called by the library for purchase flows started through this client's buyItem and
        // upgradeSubscription methods.
        @Override
        public void onPurchasesUpdated(final BillingResult billingResult, final List<Purchase> purchases) {
            Log.d(mTag, "onPurchasesUpdated: " + billingResult.getResponseCode());
            // A failed or cancelled flow, or an OK result with a null list, produces exactly one
            // call with a null purchase, so the listener must handle null.
            if (billingResult.getResponseCode() != BillingResponseCode.OK || purchases == null) {
                mOnBuyFinishedListener.onBuyFinished(billingResult, null);
                return;
            }
            // Each purchase in the list gets its own listener call, and all of those calls share
            // the same billingResult.
            for (Purchase purchase : purchases) {
                mOnBuyFinishedListener.onBuyFinished(billingResult, purchase);
                // Pending purchases are reported but not acknowledged, and an already acknowledged
                // purchase is not acknowledged twice.
                if (mIsAcknowledgeOnPurchase
                        && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                        && !purchase.isAcknowledged()) {
                    // Passing a null listener means this automatic acknowledgement is only logged,
                    // and the buy listener never learns its outcome.
                    acknowledgePurchase(purchase.getPurchaseToken(), null);
                }
            }
        }
    };

    /**
     * @param activity activity the purchase flows are started on.
     * @param tag      log tag.
     */
    public KonamiIabClient(final Activity activity, final String tag) {
        mActivity = activity;
        mTag = tag;
    }

    /**
     * Connect to the billing service.
     *
     * @param listener              told whether the connection succeeded, may be null.
     * @param onBuyFinishedListener told the result of every purchase flow.
     */
    public void initializeIAB(final KonamiIabInitializationFinishedListener listener,
                              final OnBuyFinishedListener onBuyFinishedListener) {
        // The listener is stored before the null check, so a later initializeIAB call swaps the
        // listener even when the client already exists.
        mOnBuyFinishedListener = onBuyFinishedListener;
        // The client is built only once; later calls reuse it and just start a new connection.
        if (mBillingClient == null) {
            // enablePendingPurchases lets purchases arrive in the PENDING state, which is why the
            // purchase handler checks the state before acknowledging.
            mBillingClient = BillingClient.newBuilder(mActivity)
                    .setListener(mPurchasesUpdatedListener)
                    .enablePendingPurchases()
                    .build();
        }
        startConnection(listener);
    }

    /**
     * Recursion through onBillingServiceDisconnected keeps handing the same listener to every
     * reconnect, so that listener may be called once per attempt.
     */
    private void startConnection(final KonamiIabInitializationFinishedListener listener) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(final BillingResult billingResult) {
                Log.d(mTag, "onBillingSetupFinished: " + billingResult.getResponseCode());
                if (listener != null) {
                    // Only an OK response code counts as success; every other code, including
                    // errors the library may clear on retry, reports false.
                    listener.onInitializationFinished(billingResult.getResponseCode() == BillingResponseCode.OK);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.w(mTag, "onBillingServiceDisconnected");
                // The listener hears the result of the new connection as well.
                if (mIsRestartConnectionOnDisconnected) {
                    // With the flag off, nothing here reconnects, and a new initializeIAB call is
                    // the way to connect again.
                    startConnection(listener);
                }
            }
        });
    }

    public boolean canMakePayment() {
        // False both before initializeIAB and while the client exists but is not yet, or no
        // longer, connected.
        return mBillingClient != null && mBillingClient.isReady();
    }

    public int getConnectionState() {
        // Before initializeIAB this reports DISCONNECTED instead of dereferencing the null client.
        return mBillingClient == null ? BillingClient.ConnectionState.DISCONNECTED : mBillingClient.getConnectionState();
    }

    /**
     * Setter overload of the name below; the boolean parameter is what tells it apart from the
     * getter.
     */
    public void isAcknowledgeOnPurchase(final boolean isAcknowledge) {
        mIsAcknowledgeOnPurchase = isAcknowledge;
    }

    public boolean isAcknowledgeOnPurchase() {
        return mIsAcknowledgeOnPurchase;
    }

    /**
     * Setter overload of the name below; takes effect on the next disconnect, including for a
     * connection that is already open.
     */
    public void isRestartConnectionOnDisconnected(final boolean isRestart) {
        mIsRestartConnectionOnDisconnected = isRestart;
    }

    public boolean isRestartConnectionOnDisconnected() {
        return mIsRestartConnectionOnDisconnected;
    }

    @Deprecated
    public String getSku(final Purchase purchase) {
        return purchase == null ? null : first(purchase.getSkus());
    }

    /**
     * A purchase can hold several products; only the first is returned, and null comes back for a
     * null purchase or an empty list.
     */
    public String getProduct(final Purchase purchase) {
        return purchase == null ? null : first(purchase.getProducts());
    }

    @Deprecated
    public String getSku(final PurchaseHistoryRecord purchaseHistoryRecord) {
        return purchaseHistoryRecord == null ? null : first(purchaseHistoryRecord.getSkus());
    }

    public String getProduct(final PurchaseHistoryRecord purchaseHistoryRecord) {
        return purchaseHistoryRecord == null ? null : first(purchaseHistoryRecord.getProducts());
    }

    /**
     * Shared by the getSku and getProduct overloads: ["gem_100", "gem_500"] gives "gem_100", while
     * null or [] gives null.
     */
    private static String first(final List<String> ids) {
        return ids == null || ids.isEmpty() ? null : ids.get(0);
    }

    public boolean isInAppMessagingSupported() {
        return isFeatureSupported(BillingClient.FeatureType.IN_APP_MESSAGING);
    }

    public boolean isPriceChangeConfirmationSupported() {
        return isFeatureSupported(BillingClient.FeatureType.PRICE_CHANGE_CONFIRMATION);
    }

    public boolean isSubscriptionsSupported() {
        return isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
    }

    public boolean isSubscriptionUpgradeSupported() {
        return isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS_UPDATE);
    }

    public boolean isProductDetailsSupported() {
        return isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS);
    }

    /**
     * False before the client exists; any response code other than OK counts as unsupported.
     */
    private boolean isFeatureSupported(final String feature) {
        return mBillingClient != null
                && mBillingClient.isFeatureSupported(feature).getResponseCode() == BillingResponseCode.OK;
    }

    /**
     * Starts the purchase flow of a SKU. The billing library has no developer payload; it is sent
     * as the obfuscated profile id.
     */
    @Deprecated
    public BillingResult buyItem(final SkuDetails skuDetails,
                                 final String developerPayload,
                                 final String obfuscateAccountId) {
        // Returns the library's BillingResult whole, unlike the ProductDetails overload, which
        // returns only its code.
        return mBillingClient.launchBillingFlow(mActivity, BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .setObfuscatedAccountId(obfuscateAccountId)
                .setObfuscatedProfileId(developerPayload)
                .build());
    }

    /**
     * Starts the purchase flow of a product; for a subscription, offer is the index of the offer in
     * {@link ProductDetails#getSubscriptionOfferDetails()}. The developer data is sent as the
     * obfuscated profile id.
     *
     * @return response code see {@link BillingResponseCode}.
     */
    public int buyItem(final ProductDetails productDetails,
                       final int offer,
                       final String obfuscateAccountId,
                       final String developerData) {
        // The product is launched through launchBillingFlow, which adds the offer token when the
        // product is a subscription.
        return launchBillingFlow(productDetails, offer, BillingFlowParams.newBuilder()
                .setObfuscatedAccountId(obfuscateAccountId)
                .setObfuscatedProfileId(developerData)).getResponseCode();
    }

    /**
     * Starts the flow that replaces the subscription bought with oldPurchaseToken by this SKU.
     */
    @Deprecated
    public BillingResult upgradeSubscription(final SkuDetails skuDetails,
                                             final String obfuscateAccountId,
                                             final String oldPurchaseToken,
                                             final int prorationMode) {
        // This overload sets no profile id, so only the account id goes with the replacement
        // purchase.
        return mBillingClient.launchBillingFlow(mActivity, BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .setObfuscatedAccountId(obfuscateAccountId)
                .setSubscriptionUpdateParams(subscriptionUpdateParams(oldPurchaseToken, prorationMode))
                .build());
    }

    /**
     * Starts the flow that replaces the subscription bought with oldPurchaseToken by the first
     * offer of this product.
     */
    public BillingResult upgradeSubscription(final ProductDetails productDetails,
                                             final String obfuscateAccountId,
                                             final String oldPurchaseToken,
                                             final int prorationMode) {
        // Offer index 0 selects the first entry of getSubscriptionOfferDetails(), so a product
        // with no subscription offers fails at that lookup.
        return launchBillingFlow(productDetails, 0, BillingFlowParams.newBuilder()
                .setObfuscatedAccountId(obfuscateAccountId)
                .setSubscriptionUpdateParams(subscriptionUpdateParams(oldPurchaseToken, prorationMode)));
    }

    private static BillingFlowParams.SubscriptionUpdateParams subscriptionUpdateParams(final String oldPurchaseToken,
                                                                                       final int prorationMode) {
        // prorationMode is passed unchanged as one of the library's replace-proration mode
        // constants, and the old purchase token identifies the subscription being replaced.
        return BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                .setOldPurchaseToken(oldPurchaseToken)
                .setReplaceProrationMode(prorationMode)
                .build();
    }

    /**
     * A subscription is bought through one of its offers.
     */
    private BillingResult launchBillingFlow(final ProductDetails productDetails,
                                            final int offer,
                                            final BillingFlowParams.Builder builder) {
        BillingFlowParams.ProductDetailsParams.Builder params = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails);
        // Only subscriptions take an offer token; for in-app products the offer index is ignored.
        if (BillingClient.ProductType.SUBS.equals(productDetails.getProductType())) {
            // offer must be a valid index into the offer list, e.g. 0 or 1 for a product with two
            // offers, or get() throws.
            params.setOfferToken(productDetails.getSubscriptionOfferDetails().get(offer).getOfferToken());
        }
        // Each flow buys exactly one product, and the caller's builder supplies the account,
        // profile or update fields beforehand.
        return mBillingClient.launchBillingFlow(mActivity, builder
                .setProductDetailsParamsList(Collections.singletonList(params.build()))
                .build());
    }

    /**
     * @param product {@link BillingClient.ProductType} of the purchases.
     */
    public void getInventory(final String product, final OnGetInventoryFinishedListener listener) {
        // Lists purchases currently owned for one product type; the listener must be non-null
        // because it is called without a check.
        mBillingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(product).build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(final BillingResult billingResult, final List<Purchase> purchases) {
                        listener.onGetInventoryFinished(billingResult, purchases);
                    }
                });
    }

    @Deprecated
    public void getItemDetails(final String productType, final String[] skus, final OnGetItemDetailsFinishedListener listener) {
        mBillingClient.querySkuDetailsAsync(
                SkuDetailsParams.newBuilder().setSkusList(Arrays.asList(skus)).setType(productType).build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(final BillingResult billingResult, final List<SkuDetails> skuDetails) {
                        listener.onGetItemDetailsFinished(billingResult, skuDetails);
                    }
                });
    }

    public void getItemProductDetails(final @BillingClient.ProductType String productType,
                                      final String[] productIds,
                                      final OnGetItemProductDetailsFinishedListener listener) {
        // Every id is paired with the same productType, so one call queries products of only one
        // type.
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String productId : productIds) {
            products.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(productType)
                    .build());
        }
        mBillingClient.queryProductDetailsAsync(
                QueryProductDetailsParams.newBuilder().setProductList(products).build(),
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(final BillingResult billingResult, final List<ProductDetails> productDetails) {
                        listener.onGetItemProductDetailsFinished(billingResult, productDetails);
                    }
                });
    }

    /**
     * @return the result of starting the request; the message outcome reaches the listener.
     */
    public BillingResult showInAppMessages(final OnShowInAppMessageFinishedListener listener) {
        // Every in-app message category is requested; the returned BillingResult reports only
        // whether the request started.
        return mBillingClient.showInAppMessages(mActivity,
                InAppMessageParams.newBuilder().addAllInAppMessageCategoriesToShow().build(),
                new InAppMessageResponseListener() {
                    @Override
                    public void onInAppMessageResponse(final InAppMessageResult inAppMessageResult) {
                        listener.onShowInAppMessageFinished(inAppMessageResult);
                    }
                });
    }

    public void consumeItem(final Purchase purchase, final OnConsumeFinishedListener listener) {
        // The purchase must be non-null, since its token is read before the request is sent.
        mBillingClient.consumeAsync(
                ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(final BillingResult billingResult, final String purchaseToken) {
                        // The listener gets the Purchase object passed in, not the token the
                        // library echoes back.
                        listener.onConsumeFinished(billingResult, purchase);
                    }
                });
    }

    /**
     * @param product {@link BillingClient.ProductType} of the purchases.
     */
    public void queryPurchaseHistoryAsync(final String product, final OnQueryPurchaseHistoryAsyncFinishedListener listener) {
        // Unlike getInventory, this asks for past purchase records of the given type rather than
        // purchases owned now.
        mBillingClient.queryPurchaseHistoryAsync(
                QueryPurchaseHistoryParams.newBuilder().setProductType(product).build(),
                new PurchaseHistoryResponseListener() {
                    @Override
                    public void onPurchaseHistoryResponse(final BillingResult billingResult, final List<PurchaseHistoryRecord> list) {
                        listener.onQueryPurchaseHistoryAsyncFinished(billingResult, list);
                    }
                });
    }

    /**
     * @param listener told the result, may be null.
     */
    public void acknowledgePurchase(final String purchaseToken, final OnAcknowledgeFinishedListener listener) {
        mBillingClient.acknowledgePurchase(
                AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build(),
                new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(final BillingResult billingResult) {
                        // The code is logged even when no listener was given, which is the only
                        // trace of acknowledgements started by the purchase handler.
                        Log.d(mTag, "onAcknowledgePurchaseResponse: " + billingResult.getResponseCode());
                        if (listener != null) {
                            listener.onAcknowledgeFinished(billingResult);
                        }
                    }
                });
    }

    public void getBillingConfigAsync(final OnGetBillingConfigFinishedListener listener) {
        // Default parameters are used; the listener receives the config exactly as the library
        // returns it and must be non-null.
        mBillingClient.getBillingConfigAsync(GetBillingConfigParams.newBuilder().build(),
                new BillingConfigResponseListener() {
                    @Override
                    public void onBillingConfigResponse(final BillingResult billingResult, final BillingConfig billingConfig) {
                        listener.onGetBillingConfigFinished(billingResult, billingConfig);
                    }
                });
    }
}
