/*
 * Wraps the shared server calls (C1 category and country, L3 ad status, L7 app list) over the
 * per-type HTTP client, turning each JSON reply into one onSuccess or onFailure on the caller's
 * ValdelixNetworkHandler. It also keeps two static registries shared by all instances: handlers
 * waiting for a login, so concurrent callers share one session start, and listener containers
 * keyed by requestCode, which the full-screen Activities look up when created and remove when
 * destroyed.
 */
package jp.valdelix.sdk.common;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import jp.valdelix.sdk.common.ValdelixConsts.AdModel;
import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.network.ValdelixHttpClient;
import jp.valdelix.sdk.common.network.ValdelixHttpJsonResponseHandler;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.network.ValdelixSession;
import jp.valdelix.sdk.common.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 各 SDK の共通処理 (カテゴリ・国の取得、広告表示状態、アプリリスト、ログイン待ち、Activity のリスナ登録)。
 */
public class ValdelixCore {

	protected ValdelixWorks _work;
	/**
	 * Not assigned in this class; it must be set before any network call, because it picks both
	 * the HTTP client instance and the session type.
	 */
	protected SdkType _sdkType;

	/**
	 * 表示中の Activity (requestCode) ごとのリスナ。ValdelixWebViewActivity / ValdelixVideoViewActivity が読みます。
	 */
	private static final ConcurrentHashMap<Integer, ValdelixListenerContainer> _webViewListeners = new ConcurrentHashMap<>();

	/**
	 * ログイン完了を待っているハンドラ。空でなければログイン中です。
	 */
	private static final List<ValdelixNetworkHandler> _loginWaiters = new ArrayList<>();

	public ValdelixCore() {
	}

	public ValdelixHttpClient getHttpClient() {
		// The same client object is returned for the same SdkType, so requests of one type share
		// its cookies.
		return ValdelixHttpClient.getValdelixHttpClientInstance(_sdkType);
	}

	/**
	 * C1: カテゴリ ID と国コードを取得し ValdelixSettings に保存します。成功時は onSuccess(true)。
	 */
	public void getCategoryIdandCountryId(final ValdelixNetworkHandler handler) {
		// When the check fails the method stops without a request; any report to the handler is
		// left to Utils.initCheck.
		if (!Utils.initCheck(handler)) {
			return;
		}
		HashMap<String, String> params = ValdelixSettings.getUaParamsGET();

		getHttpClient().get(ValdelixApiUrl.URL.COMMON_C1_CATEGORY_COUNTRY.getUrl(), params, new ValdelixHttpJsonResponseHandler() {
			@Override
			protected void onSuccess(JSONObject response) {
				try {
					// A status of false becomes a message-only ValdelixException, so its code is
					// VALDELIX_UNEXPECTED_ERROR; nothing is stored in that case.
					if (!response.getBoolean("status")) {
						handler.onFailure(new ValdelixException(response.optString("message", "category/country not available")));
						return;
					}
					// Both getString calls run before the setter, so a missing category_id or
					// country_code throws JSONException and neither value is saved.
					ValdelixSettings.setCategoryIdAndCountryCode(response.getString("category_id"), response.getString("country_code"));
					handler.onSuccess(true);
				} catch (JSONException e) {
					handler.onFailure(e);
				}
			}

			@Override
			protected void onFailure(Throwable error, JSONObject response) {
				handler.onFailure(error);
			}
		});
	}

	/**
	 * L3: 広告形式の表示状態を取得します。onSuccess(Integer ad_status)、1 で表示。
	 */
	public void getAdStatus(AdModel adModel, final ValdelixNetworkHandler handler) {
		HashMap<String, String> params = ValdelixSettings.getUaParamsGET();
		// getUaParamsGET builds a new map on each call, so adding ad_model here does not reach
		// other requests.
		params.put("ad_model", adModel.getAdModelString());

		getHttpClient().get(ValdelixApiUrl.URL.RECOMMEND_L3_AD_STATUS.getUrl(), params, new ValdelixHttpJsonResponseHandler() {
			@Override
			protected void onSuccess(JSONObject response) {
				try {
					// A reply without ad_status fails with JSONException instead of falling back
					// to a default.
					handler.onSuccess(response.getInt("ad_status"));
				} catch (JSONException e) {
					handler.onFailure(e);
				}
			}

			@Override
			protected void onFailure(Throwable error, JSONObject response) {
				handler.onFailure(error);
			}
		});
	}

	/**
	 * L7: アプリリストを取得します。onSuccess(JSONArray [{ad_id, default_package}, ...])。
	 */
	public void getAppliList(final ValdelixNetworkHandler handler) {
		getHttpClient().get(ValdelixApiUrl.URL.RECOMMEND_L7_APP_LIST.getUrl(), ValdelixSettings.getUaParamsGET(), new ValdelixHttpJsonResponseHandler() {
			@Override
			protected void onSuccess(JSONObject response) {
				try {
					handler.onSuccess(response.getJSONArray("list"));
				} catch (JSONException e) {
					handler.onFailure(e);
				}
			}

			@Override
			protected void onFailure(Throwable error, JSONObject response) {
				handler.onFailure(error);
			}
		});
	}

	public boolean isInstalledAppli(String packageName) {
		return Utils.isInstalledAppli(packageName);
	}

	/**
	 * ログイン済み (ユーザ ID あり) なら onSuccess(true)。未ログインならログインし、その完了を待って伝えます。
	 * ログイン中の呼び出しは同じログインの結果を待ちます。
	 */
	public void waitForLogin(ValdelixNetworkHandler handler) {
		// Fast path: a stored user ID answers the handler at once on the caller's thread without
		// touching the waiter list.
		if (!TextUtils.isEmpty(ValdelixSettings.getUserId())) {
			handler.onSuccess(Boolean.TRUE);
			return;
		}
		// Only the call that finds the list empty starts a session; later callers just queue and
		// return, so three calls during one login produce one startSession and three callbacks.
		synchronized (_loginWaiters) {
			_loginWaiters.add(handler);
			if (_loginWaiters.size() > 1) {
				return;
			}
		}
		new ValdelixSession(_sdkType).startSession(new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(Object result) {
				// takeLoginWaiters empties the list under the lock, so a call arriving after this
				// point starts a new login instead of being lost.
				for (ValdelixNetworkHandler waiter : takeLoginWaiters()) {
					waiter.onSuccess(Boolean.TRUE);
				}
			}

			@Override
			public void onFailure(Throwable error) {
				for (ValdelixNetworkHandler waiter : takeLoginWaiters()) {
					waiter.onFailure(error);
				}
			}
		});
	}

	/**
	 * Copy and clear under the same lock that waitForLogin uses; the callbacks then run on the
	 * copy, outside the lock.
	 */
	private static List<ValdelixNetworkHandler> takeLoginWaiters() {
		synchronized (_loginWaiters) {
			List<ValdelixNetworkHandler> waiters = new ArrayList<>(_loginWaiters);
			_loginWaiters.clear();
			return waiters;
		}
	}

	public static void setWebViewListener(int requestCode, ValdelixListenerContainer container) {
		// A null container is ignored and leaves any existing entry in place; a new container for
		// a code already in use replaces the old one.
		if (container != null) {
			_webViewListeners.put(requestCode, container);
		}
	}

	public static void deleteWebViewListener(int requestCode) {
		_webViewListeners.remove(requestCode);
	}

	/**
	 * requestCode で登録されたリスナ。無ければ null。
	 */
	public static ValdelixListenerContainer getWebViewListener(int requestCode) {
		return _webViewListeners.get(requestCode);
	}
}
