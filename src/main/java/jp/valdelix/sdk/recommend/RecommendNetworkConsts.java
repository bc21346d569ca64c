package jp.valdelix.sdk.recommend;

import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixSettings;

/**
 * リコメンド SDK の定数。
 */
public class RecommendNetworkConsts {

    public static final SdkType sdkType = SdkType.SDK_RECOMMEND;

    /**
     * Environment code 0 uses the bare key; other environments prefix it with their name.
     */
    private static String envKey(String key) {
        if (ValdelixSettings.getEnvironment().getValueCode() == 0) {
            return key;
        }
        return ValdelixSettings.getEnvironment().getEnvironName() + "/" + key;
    }

    public static String getSharedPrefKeyInitializeFlg() {
        return envKey("RecommendInitializedFlg");
    }

    public static String getSharedPrefKeyInstallFlg() {
        return envKey("RecommendInstallFlg");
    }
}
