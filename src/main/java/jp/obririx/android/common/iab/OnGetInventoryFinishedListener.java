package jp.obririx.android.common.iab;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * Listener of {@link KonamiIabClient#getInventory}: the purchases owned.
 */
public interface OnGetInventoryFinishedListener {
    void onGetInventoryFinished(BillingResult result, List<Purchase> inventory);
}
