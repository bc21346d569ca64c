package jp.obririx.android.common.iab;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

/**
 * Listener of {@link KonamiIabClient#getItemDetails}: the list may be null when the query failed.
 */
public interface OnGetItemDetailsFinishedListener {
    void onGetItemDetailsFinished(BillingResult billingResult, List<SkuDetails> skuDetails);
}
