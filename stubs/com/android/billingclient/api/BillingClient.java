// Stand-in for the billing library's BillingClient. The billing service is Google Play's and is
// not rebuilt here: this one connects at once and answers unpaid. Details queries answer from its
// catalogue (empty), a purchase flow ends with the user cancelling, inventory and history are
// empty. Only what the project's code calls; answers come through the listeners on the main
// thread, as the library's do. The store's state below is package-private: only a class of this
// package among the tests fills it, so the project's own code cannot make a purchase succeed.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingClient {
    /**
     * Only five of the library's response codes are declared, with the library's values; codes
     * such as ERROR (6) and ITEM_ALREADY_OWNED (7) are absent, so no path here can report them.
     */
    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int DEVELOPER_ERROR = 5;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface ConnectionState {
        int DISCONNECTED = 0;
        int CONNECTING = 1;
        int CONNECTED = 2;
    }

    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
        String SUBSCRIPTIONS_UPDATE = "subscriptionsUpdate";
        String PRICE_CHANGE_CONFIRMATION = "priceChangeConfirmation";
        String IN_APP_MESSAGING = "bbb";
        String PRODUCT_DETAILS = "fff";
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    /** The store's catalogue: empty unless the tests' store adds products. */
    static final List<SkuDetails> skuCatalogue = new ArrayList<>();
    static final List<ProductDetails> productCatalogue = new ArrayList<>();
    /** Pays for a product id; null (every flow is cancelled) unless the tests' store sets it. */
    static Function<String, Purchase> payment;
    /** Purchases owned and ever made, with their product type. */
    static final Map<Purchase, String> owned = new LinkedHashMap<>();
    static final Map<Purchase, String> bought = new LinkedHashMap<>();
    /** Connected clients, which the tests' store can disconnect as the service does. */
    static final List<BillingClient> connected = new ArrayList<>();

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    int state = ConnectionState.DISCONNECTED;
    BillingClientStateListener stateListener;

    private BillingClient(PurchasesUpdatedListener listener) {
        purchasesUpdatedListener = listener;
    }

    /**
     * The context is ignored, whereas the library's client binds to the billing service through
     * it.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing here, but the library requires this call before build and otherwise refuses
         * to build.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds without any check: the library's build throws IllegalArgumentException when no
         * purchases listener is set or pending purchases were not enabled, while a null listener
         * here fails only when launchBillingFlow reports to it.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * Always answers OK on the next main-thread turn, and never calls onBillingServiceDisconnected
     * by itself; each call adds this client to connected again.
     */
    public void startConnection(BillingClientStateListener listener) {
        state = ConnectionState.CONNECTING;
        stateListener = listener;
        main.post(() -> {
            state = ConnectionState.CONNECTED;
            connected.add(this);
            listener.onBillingSetupFinished(result(BillingResponseCode.OK));
        });
    }

    public boolean isReady() {
        return state == ConnectionState.CONNECTED;
    }

    public int getConnectionState() {
        return state;
    }

    /** Every feature is supported while connected. */
    public BillingResult isFeatureSupported(String feature) {
        return ready();
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result = ready();
        if (result.getResponseCode() != BillingResponseCode.OK) {
            purchasesUpdatedListener.onPurchasesUpdated(result, null);
            return result;
        }
        main.post(() -> {
            Purchase purchase = payment == null ? null : payment.apply(params.productId());
            if (purchase == null) {
                purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
                return;
            }
            owned.put(purchase, params.productType());
            bought.put(purchase, params.productType());
            List<Purchase> purchases = new ArrayList<>();
            purchases.add(purchase);
            purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.OK), purchases);
        });
        return result;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        main.post(() -> {
            List<SkuDetails> list = new ArrayList<>();
            for (SkuDetails details : skuCatalogue) {
                if (details.getType().equals(params.type) && params.skus.contains(details.getSku())) {
                    list.add(details);
                }
            }
            listener.onSkuDetailsResponse(ready(), isReady() ? list : null);
        });
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        main.post(() -> {
            List<ProductDetails> list = new ArrayList<>();
            for (ProductDetails details : productCatalogue) {
                for (QueryProductDetailsParams.Product product : params.products) {
                    if (details.getProductId().equals(product.productId) && details.getProductType().equals(product.productType)) {
                        list.add(details);
                    }
                }
            }
            listener.onProductDetailsResponse(ready(), isReady() ? list : null);
        });
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        main.post(() -> listener.onQueryPurchasesResponse(ready(), isReady() ? ofType(owned, params.productType) : null));
    }

    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener listener) {
        main.post(() -> {
            List<PurchaseHistoryRecord> records = new ArrayList<>();
            for (Purchase purchase : ofType(bought, params.productType)) {
                records.add(new PurchaseHistoryRecord(purchase.json));
            }
            listener.onPurchaseHistoryResponse(ready(), isReady() ? records : null);
        });
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        main.post(() -> {
            Purchase purchase = isReady() ? ownedPurchase(params.purchaseToken) : null;
            owned.remove(purchase);
            listener.onConsumeResponse(answer(purchase), params.purchaseToken);
        });
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        main.post(() -> {
            Purchase purchase = isReady() ? ownedPurchase(params.purchaseToken) : null;
            if (purchase != null) {
                try {
                    JSONObject json = new JSONObject(purchase.getOriginalJson()).put("acknowledged", true);
                    owned.put(new Purchase(json.toString(), purchase.getSignature()), owned.remove(purchase));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
            listener.onAcknowledgePurchaseResponse(answer(purchase));
        });
    }

    /** There is never a message to show. */
    public BillingResult showInAppMessages(Activity activity, InAppMessageParams params, InAppMessageResponseListener listener) {
        BillingResult result = ready();
        if (result.getResponseCode() == BillingResponseCode.OK) {
            main.post(() -> listener.onInAppMessageResponse(
                    new InAppMessageResult(InAppMessageResult.InAppMessageResponseCode.NO_ACTION_NEEDED)));
        }
        return result;
    }

    /** The country is the device's. */
    public void getBillingConfigAsync(GetBillingConfigParams params, BillingConfigResponseListener listener) {
        main.post(() -> listener.onBillingConfigResponse(ready(),
                isReady() ? new BillingConfig(Locale.getDefault().getCountry()) : null));
    }

    private BillingResult ready() {
        return result(isReady() ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    private BillingResult answer(Purchase purchase) {
        return !isReady() ? ready() : result(purchase == null ? BillingResponseCode.ITEM_NOT_OWNED : BillingResponseCode.OK);
    }

    private static List<Purchase> ofType(Map<Purchase, String> purchases, String type) {
        List<Purchase> list = new ArrayList<>();
        for (Map.Entry<Purchase, String> entry : purchases.entrySet()) {
            if (entry.getValue().equals(type)) {
                list.add(entry.getKey());
            }
        }
        return list;
    }

    private static Purchase ownedPurchase(String purchaseToken) {
        for (Purchase purchase : owned.keySet()) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                return purchase;
            }
        }
        return null;
    }

    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }
}
