/*
 * Holds the SDK type tag that the reward SDK uses.
 */
package jp.valdelix.sdk.reward;

import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;

/**
 * リワード SDK の定数。
 */
public class RewardNetworkConsts {

    public static final SdkType sdkType = SdkType.SDK_REWARD;
}
