package jp.obririx.android.common.iab;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

/**
 * Listener of {@link KonamiIabClient#consumeItem}: the result and the purchase consumed.
 */
public interface OnConsumeFinishedListener {
    void onConsumeFinished(BillingResult result, Purchase purchase);
}
