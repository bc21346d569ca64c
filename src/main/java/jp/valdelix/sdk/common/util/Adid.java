/*
 * Stores in the SDK's shared preferences where an ad visit came from, as four string entries that
 * are written and removed together, and returns the source ID and ad type on request. When the
 * preferences cannot be obtained, reads report nothing and writes and deletes do nothing.
 */
package jp.valdelix.sdk.common.util;

import android.content.SharedPreferences;

import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;

/**
 * 広告から移動したときの紹介元 (ad_id_from、国、カテゴリ、広告タイプ) の保存。インストール送信で使い、送信後に消します。
 */
public class Adid {

	private static final String KEY_AD_ID_FROM = "AdidAdIdFrom";
	private static final String KEY_COUNTRY_CODE = "AdidCountryCode";
	private static final String KEY_CATEGORY_ID = "AdidCategoryId";
	private static final String KEY_AD_TYPE = "AdidAdType";

	private final SdkType _sdkType;

	public Adid(SdkType sdkType) {
		_sdkType = sdkType;
	}

	/**
	 * 保存済みなら onSuccess(String[]{ad_id_from, ad_type})、無ければ onSuccess(null)。
	 */
	public void getAdId(ValdelixNetworkHandler handler) {
		SharedPreferences sp = Utils.getSDKSharedPreferences(_sdkType);
		// Presence is judged by ad_id_from alone; country and category are stored but not returned
		// here.
		String adIdFrom = sp != null ? sp.getString(KEY_AD_ID_FROM, null) : null;
		if (adIdFrom == null) {
			handler.onSuccess(null);
		} else {
			handler.onSuccess(new String[]{adIdFrom, sp.getString(KEY_AD_TYPE, null)});
		}
	}

	public void writeAdId(String adIdFrom, String countryCode, String categoryId, String adType) {
		SharedPreferences sp = Utils.getSDKSharedPreferences(_sdkType);
		if (sp == null) {
			return;
		}
		// commit writes synchronously, so a following getAdId sees the new values. A null argument
		// removes that entry, so a null adIdFrom makes getAdId report nothing.
		sp.edit().putString(KEY_AD_ID_FROM, adIdFrom).putString(KEY_COUNTRY_CODE, countryCode)
				.putString(KEY_CATEGORY_ID, categoryId).putString(KEY_AD_TYPE, adType).commit();
	}

	public void deleteAdId() {
		SharedPreferences sp = Utils.getSDKSharedPreferences(_sdkType);
		if (sp == null) {
			return;
		}
		sp.edit().remove(KEY_AD_ID_FROM).remove(KEY_COUNTRY_CODE).remove(KEY_CATEGORY_ID).remove(KEY_AD_TYPE).commit();
	}
}
