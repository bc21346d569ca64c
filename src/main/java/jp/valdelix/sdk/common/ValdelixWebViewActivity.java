/*
 * Shows a URL full screen for one launch. onCreate looks up the listener container by requestCode,
 * builds a ValdelixAdViewScreen, lays it over the content view, pushes it on the ad view stack,
 * attaches a ValdelixWebViewClient marked as Activity-hosted, enables JavaScript and storage, and
 * loads the URL. ValdelixAdViewScreen finishes this Activity from closeWithoutCallback, and
 * onDestroy undoes the stack push, the listener registration and the view.
 */
package jp.valdelix.sdk.common;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.RelativeLayout;

import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.adview.ValdelixAdViewCore;
import jp.valdelix.sdk.common.adview.ValdelixAdViewScreen;
import jp.valdelix.sdk.common.adview.ValdelixAdViewUtils;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Utils;

/**
 * 広告を全画面の WebView で表示する Activity。Intent の "url" を開き、"requestCode" で登録されたリスナへ伝えます。
 */
public class ValdelixWebViewActivity extends Activity {

	private int _requestCode;
	private SdkType _sdkType;
	private ValdelixAdViewCore _webView;

	/**
	 * 広告の WebView を作ります。画面に置くのは呼び出し側です (置かなければ見えないまま読み込みます)。
	 */
	public static ValdelixAdViewCore createWebView(Activity activity, SdkType sdkType, ValdelixListenerContainer container) {
		return new ValdelixAdViewCore(activity, sdkType, container);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		_requestCode = getIntent().getIntExtra("requestCode", 0);
		// Kept in a field because onDestroy must remove the stack entry with the same type it was
		// pushed with; the stack matches on both type and view.
		_sdkType = Utils.getSdkType(getIntent().getStringExtra("sdktype"));
		String url = getIntent().getStringExtra("url");
		ValdelixListenerContainer container = ValdelixCore.getWebViewListener(_requestCode);
		LogUtils.debug("### ValdelixWebViewActivity: " + url);

		// 画面に重ねた全画面の広告 View。表示中の広告スタックに加え、ページの読み込みが済むと見えます。
		_webView = new ValdelixAdViewScreen(this, _sdkType, container);
		RelativeLayout layer = new RelativeLayout(this);
		layer.addView(_webView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		ViewGroup root = findViewById(android.R.id.content);
		root.addView(layer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Pushed after the view is attached, so bringAdViewToFront, which skips views without a
		// parent, can raise it.
		ValdelixAdViewUtils.adViewStackPush(_sdkType, _webView);
		ValdelixWebViewClient client = new ValdelixWebViewClient(this, container);
		client.setIsActivityView();
		_webView.setWebViewClient(client);

		WebSettings s = _webView.getSettings();
		s.setDatabaseEnabled(true);
		s.setDomStorageEnabled(true);
		// Settings are applied before loadUrl, so the first page load already has JavaScript and
		// DOM storage enabled.
		s.setJavaScriptEnabled(true);
		s.setJavaScriptCanOpenWindowsAutomatically(true);

		_webView.loadUrl(url);
	}

	@Override
	public void onBackPressed() {
		// 閉じる (OnClosed を伝え、Activity を終える)
		_webView.close();
	}

	@Override
	protected void onDestroy() {
		// The stack entry and the listener registration are removed before the view is destroyed,
		// so neither registry keeps a destroyed view or a stale container.
		ValdelixAdViewUtils.adViewStackRemove(_sdkType, _webView);
		ValdelixCore.deleteWebViewListener(_requestCode);
		_webView.destroy();
		super.onDestroy();
	}
}
