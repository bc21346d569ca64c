/*
 * Callback for queryPurchaseHistoryAsync that receives the result and the list of history records
 * exactly as the billing library returned them.
 */
package jp.obririx.android.common.iab;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchaseHistoryRecord;

import java.util.List;

/**
 * Listener of {@link KonamiIabClient#queryPurchaseHistoryAsync}.
 */
public interface OnQueryPurchaseHistoryAsyncFinishedListener {
    void onQueryPurchaseHistoryAsyncFinished(BillingResult result, List<PurchaseHistoryRecord> list);
}
