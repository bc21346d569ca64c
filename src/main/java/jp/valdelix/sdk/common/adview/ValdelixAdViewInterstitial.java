/*
 * Interstitial variant marked full screen at construction; openNative adds a new match-parent
 * RelativeLayout over the Activity content and shows a native URL in it through openAdAreaNative,
 * turning a position and a width into margins.
 */
package jp.valdelix.sdk.common.adview;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import jp.valdelix.sdk.common.ValdelixConsts.AdModel;
import jp.valdelix.sdk.common.ValdelixConsts.AdVerticalAlign;
import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixListenerContainer;

/**
 * 画面に重ねて表示するインタースティシャル広告。
 */
public class ValdelixAdViewInterstitial extends ValdelixAdViewCore {

	public ValdelixAdViewInterstitial(Activity activity, SdkType sdkType, ValdelixListenerContainer container) {
		super(activity, sdkType, container);
		setIsFullScreen(true);
	}

	/**
	 * 画面に重ねたレイヤに、pos を左上として幅 length (0 以下なら右端まで)、下端までの範囲で url を表示します。
	 * 縦位置は vAlign で指定します。
	 */
	public void openNative(String adLocation, String url, Point pos, int length, AdVerticalAlign vAlign) {
		ViewGroup root = _activity.findViewById(android.R.id.content);
		RelativeLayout layer = new RelativeLayout(_activity);
		// Each call adds its own layer on top of the content view.
		root.addView(layer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		int left = pos != null ? pos.x : 0;
		int top = pos != null ? pos.y : 0;
		// Right margin derived from the width: root 1080, pos.x 40 and length 600 give 1080 − 40 −
		// 600 = 440. A length of 0 or less gives 0, which reaches the right edge. Before layout,
		// getWidth is 0, so the max clamps the margin to 0.
		int right = length > 0 ? Math.max(0, root.getWidth() - left - length) : 0;
		// Bottom margin 0, so the ad runs to the bottom of the layer.
		openAdAreaNative(layer, new Rect(left, top, right, 0), AdModel.INTERSTITIAL, adLocation, vAlign, url);
	}
}
