/*
 * Callback for getBillingConfigAsync that receives the result and the billing config, both passed
 * through unchanged from the library.
 */
package jp.obririx.android.common.iab;

import com.android.billingclient.api.BillingConfig;
import com.android.billingclient.api.BillingResult;

/**
 * Listener of {@link KonamiIabClient#getBillingConfigAsync}.
 */
public interface OnGetBillingConfigFinishedListener {
    void onGetBillingConfigFinished(BillingResult billingResult, BillingConfig billingConfig);
}
