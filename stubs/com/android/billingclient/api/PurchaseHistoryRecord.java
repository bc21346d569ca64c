// Stand-in for the billing library's PurchaseHistoryRecord (see BillingClient).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseHistoryRecord {
    private final JSONObject json;

    /**
     * Ignores the signature; the library keeps it for getSignature.
     */
    public PurchaseHistoryRecord(String jsonPurchaseInfo, String signature) throws JSONException {
        this(new JSONObject(jsonPurchaseInfo));
    }

    PurchaseHistoryRecord(JSONObject json) {
        this.json = json;
    }

    public ArrayList<String> getSkus() {
        return Purchase.productIds(json);
    }

    public List<String> getProducts() {
        return Purchase.productIds(json);
    }
}
