package jp.obririx.android.common.iab;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

/**
 * Listener of purchase flows: the result, and the purchase or null when none was made.
 */
public interface OnBuyFinishedListener {
    void onBuyFinished(BillingResult result, Purchase purchase);
}
