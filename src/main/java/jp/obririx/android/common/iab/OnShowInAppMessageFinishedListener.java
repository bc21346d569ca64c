/*
 * Callback for showInAppMessages that receives the library's outcome once the in-app message flow
 * ends.
 */
package jp.obririx.android.common.iab;

import com.android.billingclient.api.InAppMessageResult;

/**
 * Listener of {@link KonamiIabClient#showInAppMessages}.
 */
public interface OnShowInAppMessageFinishedListener {
    void onShowInAppMessageFinished(InAppMessageResult inAppMessageResult);
}
