/*
 * Area ad shown inside a ViewGroup that the app supplies; both methods pass the parent, margins,
 * ad model, location and vertical alignment unchanged to the ValdelixAdViewCore routines, one for
 * the ad list and one for a native URL.
 */
package jp.valdelix.sdk.common.adview;

import android.app.Activity;
import android.graphics.Rect;
import android.view.ViewGroup;

import jp.valdelix.sdk.common.ValdelixConsts.AdModel;
import jp.valdelix.sdk.common.ValdelixConsts.AdVerticalAlign;
import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixListenerContainer;

/**
 * 広告エリア (アプリが渡す View 配下に表示する広告)。
 */
public class ValdelixAdViewArea extends ValdelixAdViewCore {

	/**
	 * Does not call setIsFullScreen, unlike ValdelixAdViewInterstitial and ValdelixAdViewScreen.
	 */
	public ValdelixAdViewArea(Activity activity, SdkType sdkType, ValdelixListenerContainer container) {
		super(activity, sdkType, container);
	}

	/**
	 * parent 配下に、rect の余白を空けて広告リストを表示します。
	 */
	public void open(ViewGroup parent, Rect rect, AdModel adModel, String adLocation, AdVerticalAlign vAlign) {
		openAdArea(parent, rect, adModel, adLocation, vAlign);
	}

	/**
	 * parent 配下に、rect の余白を空けてネイティブ広告 (url) を表示します。
	 */
	public void openNative(ViewGroup parent, Rect rect, AdModel adModel, String adLocation, AdVerticalAlign vAlign, String url) {
		openAdAreaNative(parent, rect, adModel, adLocation, vAlign, url);
	}
}
