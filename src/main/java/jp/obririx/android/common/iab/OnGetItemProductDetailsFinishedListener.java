package jp.obririx.android.common.iab;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;

import java.util.List;

/**
 * Listener of {@link KonamiIabClient#getItemProductDetails}: the list may be null when the query failed.
 */
public interface OnGetItemProductDetailsFinishedListener {
    void onGetItemProductDetailsFinished(BillingResult billingResult, List<ProductDetails> productDetails);
}
