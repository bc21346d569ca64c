// Stand-in for the billing library's InAppMessageResponseListener (see BillingClient).
package com.android.billingclient.api;

public interface InAppMessageResponseListener {
    void onInAppMessageResponse(InAppMessageResult inAppMessageResult);
}
