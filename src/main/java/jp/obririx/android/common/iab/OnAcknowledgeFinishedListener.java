/*
 * Callback for acknowledgePurchase that receives the billing library's result of the acknowledge
 * request.
 */
package jp.obririx.android.common.iab;

import com.android.billingclient.api.BillingResult;

/**
 * Listener of {@link KonamiIabClient#acknowledgePurchase}.
 */
public interface OnAcknowledgeFinishedListener {
    void onAcknowledgeFinished(BillingResult billingResult);
}
