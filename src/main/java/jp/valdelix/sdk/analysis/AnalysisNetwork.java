/*
 * Posts two kinds of ad log to the server: showOwnAd sends one display record covering a list of
 * ads, and touchOwnAd sends one tap record for a single ad along with a fresh click id. Both build
 * their form through baseParams, which adds identifying fields when isUnknownUser holds. Both wrap
 * the caller's handler in responseHandler, which treats a reply as success only when its
 * error_code is "100000000". Tap logs also choose between two URLs with the same user check, and
 * once the server accepts a tap, they record its click id together with the ad's id.
 */
package jp.valdelix.sdk.analysis;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;

import jp.valdelix.sdk.common.ValdelixApiUrl;
import jp.valdelix.sdk.common.ValdelixClickId;
import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.network.ValdelixHttpClient;
import jp.valdelix.sdk.common.network.ValdelixHttpJsonResponseHandler;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.GoogleAdvertisingId;
import jp.valdelix.sdk.common.util.LogUtils;

import org.json.JSONObject;

/**
 * 広告の表示ログ (AN-2) とタッチログ (AN-3) の送信。handler は null 可、結果は onSuccess(応答 JSON) / onFailure。
 */
public class AnalysisNetwork {

    /**
     * 表示ログ。広告ごとの値は appli_id_to[n] などの添字付きキーで送ります。
     */
    public static void showOwnAd(SdkType sdkType, String system, int adType, String impressionId, int adModel, String adLocation,
            List<String> adIdsTo, List<String> creativeIds, List<String> incentiveTypes, List<String> installFlgs,
            ValdelixNetworkHandler handler) {
        HashMap<String, String> params = baseParams(system, adType, impressionId, adModel, adLocation);
        // Every list must be non-null; each is indexed from 0 on its own, so lists of different
        // lengths add different numbers of keys.
        putList(params, "appli_id_to", adIdsTo);
        putList(params, "creative_id", creativeIds);
        putList(params, "incentive_type", incentiveTypes);
        putList(params, "install_flg", installFlgs);

        // Passing null click data means a display log never records anything locally on success.
        ValdelixHttpClient.getValdelixHttpClientInstance(sdkType).post(ValdelixApiUrl.URL.ANALYSIS_AN2_IMPRESSION_REGIST.getUrl(), params,
                responseHandler("AN-2", handler, null, null, null));
    }

    /**
     * タッチログ。クリック ID を発行して送り、成功したらアプリ ID と結び付けて記録します。
     */
    public static void touchOwnAd(SdkType sdkType, String system, int adType, String impressionId, int adModel, String adLocation,
            int adIdTo, String creativeId, int displayNumber, String incentiveType, int installFlg, String defaultPackage,
            ValdelixNetworkHandler handler) {
        // The click id is made before sending, so it goes both in the form and in the success
        // record.
        String clickId = ValdelixClickId.newClickId();
        HashMap<String, String> params = baseParams(system, adType, impressionId, adModel, adLocation);
        params.put("appli_id_to", String.valueOf(adIdTo));
        params.put("creative_id", creativeId);
        params.put("display_number", String.valueOf(displayNumber));
        params.put("incentive_type", incentiveType);
        params.put("install_flg", String.valueOf(installFlg));
        params.put("click_id", clickId);

        // isUnknownUser is evaluated here again, after baseParams, so the URL and the extra
        // identifying fields come from separate checks.
        String url = isUnknownUser() ? ValdelixApiUrl.URL.ANALYSIS_AN3_UNKNOWN_CLICK_REGIST.getUrl() : ValdelixApiUrl.URL.ANALYSIS_AN3_CLICK_REGIST.getUrl();
        ValdelixHttpClient.getValdelixHttpClientInstance(sdkType).post(url, params,
                responseHandler("AN-3", handler, clickId, String.valueOf(adIdTo), defaultPackage));
    }

    private static boolean isUnknownUser() {
        // Counts as unknown when ad tracking is limited or when no udid is stored.
        return GoogleAdvertisingId.isLimitAdTrackingEnabled() || TextUtils.isEmpty(ValdelixSettings.getUdid());
    }

    /**
     * 共通の値。広告 ID が使えないときは国コード、ユーザ ID、端末情報を加えます。
     */
    private static HashMap<String, String> baseParams(String system, int adType, String impressionId, int adModel, String adLocation) {
        HashMap<String, String> params = new HashMap<String, String>();
        if (isUnknownUser()) {
            // The device fields go in first, so the fixed keys put below overwrite any device
            // field with the same name.
            params.putAll(ValdelixSettings.getUaParamsPOST());
            params.put("country_code", ValdelixSettings.getNewCountryCode());
            params.put("user_id", ValdelixSettings.getUserId());
        }
        params.put("system", system);
        params.put("ad_type", String.valueOf(adType));
        params.put("impression_id", impressionId);
        params.put("ad_model", String.valueOf(adModel));
        params.put("ad_location", adLocation);
        return params;
    }

    private static void putList(HashMap<String, String> params, String key, List<String> values) {
        // An empty list adds no keys; ["11", "12"] under appli_id_to gives appli_id_to[0]=11 and
        // appli_id_to[1]=12.
        for (int i = 0; i < values.size(); i++) {
            params.put(key + "[" + i + "]", values.get(i));
        }
    }

    /**
     * error_code "100000000" で成功。clickId があれば成功時に記録します。
     */
    private static ValdelixHttpJsonResponseHandler responseHandler(final String api, final ValdelixNetworkHandler handler,
            final String clickId, final String appliId, final String defaultPackage) {
        return new ValdelixHttpJsonResponseHandler() {
            @Override
            protected void onSuccess(JSONObject response) {
                // A reply that reached the server with any other error_code is turned into a
                // failure.
                if ("100000000".equals(response.optString("error_code"))) {
                    LogUtils.debug("########## Success : " + api + " Success. ##########");
                    if (clickId != null) {
                        // The click is recorded before the caller's handler runs, and only for tap
                        // logs, since only they pass a clickId.
                        ValdelixClickId.registItem(clickId, appliId, defaultPackage);
                    }
                    if (handler != null) {
                        handler.onSuccess(response);
                    }
                } else {
                    LogUtils.debug("########## Error : " + api + " Error. " + response);
                    if (handler != null) {
                        // The server's message field is used when present; otherwise the text is
                        // the API name plus " failed", e.g. "AN-3 failed".
                        handler.onFailure(new ValdelixException(response.optString("message", api + " failed")));
                    }
                }
            }

            @Override
            protected void onFailure(Throwable error, JSONObject response) {
                LogUtils.debug("########## Error : " + api + " Error. " + error);
                // Transport and parse errors reach the handler as the original Throwable, without
                // wrapping.
                if (handler != null) {
                    handler.onFailure(error);
                }
            }
        };
    }
}
