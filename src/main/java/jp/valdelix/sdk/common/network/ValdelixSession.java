/*
 * Logs in to the SDK server and stores the user ID it returns. startSession picks the endpoint
 * from the SDK type, the ad-tracking state and the stored udid. It sends a GET, built by
 * makeLoginParams, through the client for that SDK type. It then reports to the caller's handler
 * with onSuccess(true) or onFailure.
 */
package jp.valdelix.sdk.common.network;

import android.text.TextUtils;

import java.util.HashMap;

import jp.valdelix.sdk.common.ValdelixApiUrl;
import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.util.GoogleAdvertisingId;
import jp.valdelix.sdk.common.util.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ログイン (LA1 / RA1)。サーバが返すユーザ ID を保存します。
 */
public class ValdelixSession {

	private final SdkType _sdkType;

	public ValdelixSession(SdkType sdkType) {
		_sdkType = sdkType;
	}

	/**
	 * ログインします。成功 (status true、error_code "100000000") で onSuccess(true)。
	 */
	public void startSession(final ValdelixNetworkHandler handler) {
		String url;
		// Reward always uses RA1. Recommend falls back to the unknown-user LA1 login when tracking
		// is limited, which is also reported when no advertising ID can be read, or when no udid
		// is stored.
		if (_sdkType == SdkType.SDK_REWARD) {
			url = ValdelixApiUrl.URL.REWARD_RA1_LOGIN.getUrl();
		} else if (GoogleAdvertisingId.isLimitAdTrackingEnabled() || TextUtils.isEmpty(ValdelixSettings.getUdid())) {
			url = ValdelixApiUrl.URL.RECOMMEND_LA1_UNKNOWN_LOGIN.getUrl();
		} else {
			url = ValdelixApiUrl.URL.RECOMMEND_LA1_LOGIN.getUrl();
		}
		HashMap<String, String> params = makeLoginParams(_sdkType, ValdelixSettings.getUdid(), ValdelixSettings.getUserId(), null);

		ValdelixHttpClient.getValdelixHttpClientInstance(_sdkType).get(url, params, new ValdelixHttpJsonResponseHandler() {
			@Override
			protected void onSuccess(JSONObject response) {
				try {
					// A true status with any other error_code counts as a failure; a missing
					// status or error_code throws into the catch below.
					if (response.getBoolean("status") && "100000000".equals(response.getString("error_code"))) {
						String userId = response.optString("user_id", "");
						// An empty or absent user_id keeps the user ID stored earlier.
						if (!TextUtils.isEmpty(userId)) {
							ValdelixSettings.setUserId(userId);
						}
						LogUtils.debug("### ValdelixSession: logged in, user_id " + userId);
						handler.onSuccess(true);
					} else {
						handler.onFailure(new ValdelixException(response.optString("message", "Login failed")));
					}
				} catch (JSONException e) {
					handler.onFailure(e);
				}
			}

			@Override
			protected void onFailure(Throwable error, JSONObject response) {
				// Any JSON body of a failed response is not passed on; the caller gets only the
				// error.
				handler.onFailure(error);
			}
		});
	}

	/**
	 * ログイン API のパラメータ (端末・アプリ情報、udid、user_id、sdk_type)。呼び出し側が rturl を加えます。
	 *
	 * @param encodedRturl ログイン後に開く URL (エンコード済み、null 可)。パラメータには入れません。
	 */
	public static HashMap<String, String> makeLoginParams(SdkType sdkType, String udid, String userId, String encodedRturl) {
		// The map from getUaParamsGET is filled and returned; the three keys below replace any
		// entries of the same name it already had.
		HashMap<String, String> params = ValdelixSettings.getUaParamsGET();
		// Null IDs become empty strings, so these keys are always sent.
		params.put("udid", udid != null ? udid : "");
		params.put("user_id", userId != null ? userId : "");
		params.put("sdk_type", sdkType.getTypeName());
		LogUtils.debug("### ValdelixSession: login params for " + (encodedRturl != null ? encodedRturl : "session"));
		return params;
	}
}
