package jp.valdelix.sdk.common.util;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import jp.valdelix.sdk.common.ValdelixSettings;

/**
 * Google Play services の広告 ID と広告トラッキング制限の取得。
 */
public class GoogleAdvertisingId {

	/**
	 * Play services の広告 ID 情報。Context 未設定、Play services が無い、取得に失敗した場合は null。
	 */
	private static AdvertisingIdClient.Info getInfo() {
		if (ValdelixSettings.getContext() == null) {
			return null;
		}
		try {
			return AdvertisingIdClient.getAdvertisingIdInfo(ValdelixSettings.getContext());
		} catch (Exception e) {
			LogUtils.debug("### advertising id not available: " + e.getMessage());
			return null;
		}
	}

	/**
	 * 広告 ID。取れなければ null。
	 */
	public static String getAdvertisingId() {
		AdvertisingIdClient.Info info = getInfo();
		return info != null ? info.getId() : null;
	}

	/**
	 * 広告トラッキングが制限されているか。広告 ID が取れない場合も true。
	 */
	public static boolean isLimitAdTrackingEnabled() {
		AdvertisingIdClient.Info info = getInfo();
		return info == null || info.isLimitAdTrackingEnabled();
	}

	public static boolean isGooglePlayServiceAvailable() {
		return getInfo() != null;
	}
}
