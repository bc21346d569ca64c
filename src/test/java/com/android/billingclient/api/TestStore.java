package com.android.billingclient.api;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * The tests' side of the billing stand-in: fills its catalogue, sets it to paid and drops its
 * connections. Only code of this package reaches the stand-in's store.
 */
public final class TestStore {
    private static int orders;

    public static void reset() {
        BillingClient.skuCatalogue.clear();
        BillingClient.productCatalogue.clear();
        BillingClient.payment = null;
        BillingClient.owned.clear();
        BillingClient.bought.clear();
        BillingClient.connected.clear();
    }

    public static void addSku(String json) throws JSONException {
        BillingClient.skuCatalogue.add(new SkuDetails(json));
    }

    public static void addProduct(String json) throws JSONException {
        BillingClient.productCatalogue.add(new ProductDetails(json));
    }

    /** From now on each flow ends with a new, unacknowledged purchase of its product. */
    public static void pay() {
        BillingClient.payment = productId -> {
            orders++;
            try {
                return new Purchase("{\"orderId\":\"GPA." + orders + "\",\"productId\":\"" + productId
                        + "\",\"purchaseToken\":\"token" + orders + "\",\"purchaseState\":0,\"acknowledged\":false}", "sig" + orders);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        };
    }

    /** The service drops every connection, as Google Play's does when it stops. */
    public static void disconnect() {
        for (BillingClient client : new ArrayList<>(BillingClient.connected)) {
            client.state = BillingClient.ConnectionState.DISCONNECTED;
            BillingClient.connected.remove(client);
            client.stateListener.onBillingServiceDisconnected();
        }
    }
}
