/*
 * Full-screen ad view whose closeWithoutCallback also finishes the hosting Activity when it is a
 * ValdelixWebViewActivity, so closing the ad by any path ends that screen.
 */
package jp.valdelix.sdk.common.adview;

import android.app.Activity;

import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ValdelixWebViewActivity;

/**
 * 全画面の広告。ValdelixWebViewActivity に表示しているときは、閉じると Activity も終えます。
 */
public class ValdelixAdViewScreen extends ValdelixAdViewCore {

	public ValdelixAdViewScreen(Activity activity, SdkType sdkType, ValdelixListenerContainer container) {
		super(activity, sdkType, container);
		setIsFullScreen(true);
	}

	@Override
	public void closeWithoutCallback() {
		// The view is torn down first; Activities of any other class are left running.
		super.closeWithoutCallback();
		if (_activity instanceof ValdelixWebViewActivity) {
			_activity.finish();
		}
	}
}
