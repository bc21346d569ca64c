// Stand-in for the billing library's InAppMessageParams (see BillingClient), which has no
// message to show and so keeps no categories.
package com.android.billingclient.api;

public class InAppMessageParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        public Builder addAllInAppMessageCategoriesToShow() {
            return this;
        }

        public InAppMessageParams build() {
            return new InAppMessageParams();
        }
    }
}
