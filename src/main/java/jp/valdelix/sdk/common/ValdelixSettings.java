package jp.valdelix.sdk.common;

import android.content.Context;
import android.os.Build;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.util.EncryptionUtils;
import jp.valdelix.sdk.common.util.GoogleAdvertisingId;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Utils;

/**
 * SDK の設定。アプリ (ホスト) は RecommendNetworkCore を作る前に setup で Context とサーバのベース URL を渡します。
 */
public class ValdelixSettings {

	private static final String PREF_KEY_USER_ID = "ValdelixUserId";
	private static final String PREF_KEY_CATEGORY_ID = "ValdelixCategoryId";
	private static final String PREF_KEY_COUNTRY_CODE = "ValdelixCountryCode";

	private static volatile Context _context = null;
	private static volatile String _serverUrl = null;
	private static final ValdelixConsts.Environment _environment = ValdelixConsts.Environment.RELEASE;

	/**
	 * SDK に Context とサーバのベース URL (例 "http://127.0.0.1:8080"、末尾の / なし) を渡します。
	 * context が null なら SDK は未初期化に戻ります。
	 */
	public static void setup(Context context, String serverUrl) {
		_context = context != null ? context.getApplicationContext() : null;
		_serverUrl = serverUrl;
		if (_context == null) {
			return;
		}
		// EncryptionUtils moves the stored preferences to the current encryption once, when the class is first
		// loaded with a context set; load it now, before the SDK writes its preferences.
		try {
			Class.forName(EncryptionUtils.class.getName());
		} catch (ClassNotFoundException e) {
			LogUtils.printStackTrace(e);
		}
	}

	public static Context getContext() {
		return _context;
	}

	public static boolean isInitialized() {
		return _context != null;
	}

	static String getServerUrl() {
		return _serverUrl;
	}

	public static ValdelixConsts.Environment getEnvironment() {
		return _environment;
	}

	/**
	 * 広告 ID。Context 未設定なら null、広告 ID が取れなければ ""。
	 */
	public static String getUdid() {
		if (_context == null) {
			return null;
		}
		String id = GoogleAdvertisingId.getAdvertisingId();
		return id != null ? id : "";
	}

	public static String getSharedPrefKeyIUserId() {
		return PREF_KEY_USER_ID;
	}

	/**
	 * ログインで発行されたユーザ ID。無ければ ""。
	 */
	public static String getUserId() {
		String enc = Utils.getSharedPreferenceDataString(SdkType.SDK_VALDELIX, PREF_KEY_USER_ID);
		if (enc == null) {
			return "";
		}
		String userId = EncryptionUtils.decryptAES128("userid0519", enc);
		return userId != null ? userId : "";
	}

	public static void setUserId(String userId) {
		Utils.setSharedPreferenceDataString(SdkType.SDK_VALDELIX, PREF_KEY_USER_ID, EncryptionUtils.encryptAES128("userid0519", userId));
	}

	public static String getCategoryId() {
		return Utils.getSharedPreferenceDataString(SdkType.SDK_VALDELIX, PREF_KEY_CATEGORY_ID);
	}

	/**
	 * SDK の国コード (C1 が返したもの)。
	 */
	public static String getCountryCode() {
		return Utils.getSharedPreferenceDataString(SdkType.SDK_VALDELIX, PREF_KEY_COUNTRY_CODE);
	}

	/**
	 * リクエストに付ける国コード。C1 の値が無ければ端末の地域。
	 */
	public static String getNewCountryCode() {
		String countryCode = getCountryCode();
		return countryCode != null ? countryCode : Locale.getDefault().getCountry();
	}

	public static void setCategoryIdAndCountryCode(String categoryId, String countryCode) {
		Utils.setSharedPreferenceDataString(SdkType.SDK_VALDELIX, PREF_KEY_CATEGORY_ID, categoryId);
		Utils.setSharedPreferenceDataString(SdkType.SDK_VALDELIX, PREF_KEY_COUNTRY_CODE, countryCode);
	}

	/**
	 * 端末とアプリの情報 (GET 用)。
	 */
	public static HashMap<String, String> getUaParamsGET() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("udid", getUdid());
		params.put("user_id", getUserId());
		params.put("os", "android");
		params.put("os_version", Build.VERSION.RELEASE);
		params.put("model", Build.MODEL);
		params.put("language", Locale.getDefault().getLanguage());
		params.put("app_version", Utils.getAppVersion());
		params.put("package_name", _context != null ? _context.getPackageName() : null);
		return params;
	}

	/**
	 * 端末とアプリの情報 (POST 用、GET と同じ内容)。
	 */
	public static Map<String, String> getUaParamsPOST() {
		return getUaParamsGET();
	}
}
