/*
 * Holds the analysis SDK type for its HTTP client and the first-boot preference key.
 */
package jp.valdelix.sdk.analysis;

import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;

/**
 * 分析 (ログ送信) の定数。
 */
public class AnalysisNetworkConsts {

    public static final SdkType sdkType = SdkType.SDK_ANALYSIS;

    public static String getSharedPrefKeyFirstBoot() {
        return "AnFirstBoot";
    }
}
