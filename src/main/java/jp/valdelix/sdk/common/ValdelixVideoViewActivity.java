/*
 * Hosts a video ad for one launch. onCreate fetches the listener container registered under the
 * Intent's requestCode and builds a ValdelixAdViewVideo from the Intent extras. Closing the video
 * finishes the Activity, and destruction stops the video and unregisters the container.
 */
package jp.valdelix.sdk.common;

import android.app.Activity;
import android.os.Bundle;

import jp.valdelix.sdk.common.adview.ValdelixAdViewVideo;
import jp.valdelix.sdk.common.util.Utils;

/**
 * 動画広告を全画面で再生する Activity。Intent の "videoQuery" を再生し、"requestCode" で登録されたリスナへ伝えます。
 */
public class ValdelixVideoViewActivity extends Activity {

	private int _requestCode;
	private ValdelixAdViewVideo _video;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A missing extra reads as 0; if nothing is registered under the code, the container is
		// null and is passed to the video view as is.
		_requestCode = getIntent().getIntExtra("requestCode", 0);
		ValdelixListenerContainer container = ValdelixCore.getWebViewListener(_requestCode);
		_video = new ValdelixAdViewVideo(this, container, Utils.getSdkType(getIntent().getStringExtra("sdktype")),
				getIntent().getStringExtra("videoQuery"), getIntent().getBooleanExtra("autoPlay", false)) {
			@Override
			public void close() {
				super.close();
				// 動画を閉じたら Activity も終える
				finish();
			}
		};
	}

	@Override
	public void onBackPressed() {
		// Back goes through the overridden close(), so the Activity finishes the same way as when
		// the video closes itself.
		_video.close();
	}

	@Override
	protected void onDestroy() {
		// close() を通らずに終わる場合も再生とタイマーを止める
		_video.destroy();
		// Done on every exit path, so the requestCode entry does not outlive the screen.
		ValdelixCore.deleteWebViewListener(_requestCode);
		super.onDestroy();
	}
}
