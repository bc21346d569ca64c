/*
 * Hosts recommend and reward ad pages in a WebView, either placed inside a caller's ViewGroup or
 * handed as a login URL to ValdelixWebViewActivity. On the in-place path, openAdArea switches to
 * the UI thread, adds the view and a spinner, and registers the view on the ad-view stack. It then
 * waits through ValdelixMutex until the SDK is initialised, builds a return URL from
 * makeRecoomendUrl or makeRewardUrl, URL-encodes it as the rturl parameter of a login URL, and
 * loads that URL through loadRequestURL. The shared isClosed flag is checked at each asynchronous
 * step, so a close during the wait abandons the open. Visibility requests are held until
 * setLoadComplete(true) is followed by setNowVisibility().
 */
package jp.valdelix.sdk.common.adview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import jp.valdelix.sdk.common.ValdelixApiUrl.URL;
import jp.valdelix.sdk.common.ValdelixConsts.AdModel;
import jp.valdelix.sdk.common.ValdelixConsts.AdVerticalAlign;
import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixCore;
import jp.valdelix.sdk.common.ValdelixErrors.ErrorCode;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ValdelixMutex;
import jp.valdelix.sdk.common.ValdelixMutexCheckHandler;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.ValdelixWebViewActivity;
import jp.valdelix.sdk.common.ValdelixWebViewClient;
import jp.valdelix.sdk.common.ValdelixWorks;
import jp.valdelix.sdk.common.network.ValdelixConnectionUtils;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.network.ValdelixSession;
import jp.valdelix.sdk.common.util.EncryptionUtils;
import jp.valdelix.sdk.common.util.GoogleAdvertisingId;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Utils;
import jp.valdelix.sdk.recommend.RecommendNetworkCore;
import jp.valdelix.sdk.reward.RewardNetworkCore;

/**
 * WebViewを表示する共通内容を定義している。
 */
public class ValdelixAdViewCore extends WebView {

	/**
	 * Dismissed and cleared on the UI thread by closeWithoutCallback; an IllegalArgumentException
	 * from dismiss is swallowed there.
	 */
	protected PopupWindow _popup;
	protected ValdelixAdViewCore _thisInstance;
	/**
	 * Last requested visibility.
	 */
	private int mNowVisible = View.VISIBLE;
	/**
	 * While false, setVisibility only records the request in mNowVisible and leaves the on-screen
	 * state unchanged.
	 */
	private boolean loadComplete = false;

	protected boolean _closeOnBackKey = false;

	// さらに広告枠ViewとFullScreen時の共通項目
	protected boolean _isFullScreen = false;
	/**
	 * Set from the ad model before loading; loadRequestURL reads it once to hide the vertical
	 * scrollbar and then resets it to false.
	 */
	protected boolean _isInterstitial = false;

	// 開始前のOrientationを保存する
	protected Integer _orientation = null;

	/**
	 * Assigned only by the area-opening paths; while null, the show and hide calls do nothing.
	 */
	private ProgressBar pbar = null;

	/**
	 * Set by closeWithoutCallback and never reset here, so an instance that has been closed cannot
	 * be reopened; every asynchronous open step returns early once it is true.
	 */
	private boolean isClosed = false;

	/**
	 * constructor.
	 */
	public ValdelixAdViewCore(Activity activity, SdkType sdkType, ValdelixListenerContainer container) {
		super(activity);
		this._sdkType = sdkType;
		this._activity = activity;
		this._container = container;

		_thisInstance = this;
		// Calls super directly to bypass the overriding setVisibility, so the view starts GONE
		// while mNowVisible keeps VISIBLE as the pending state.
		super.setVisibility(View.GONE);

		WebSettings settings = this.getSettings();
		// JavaScript and the ValdelixJSObject bridge are set up at construction, so any page
		// loaded later can call the bridge under ValdelixJSObject.name().
		settings.setJavaScriptEnabled(true);
		this.addJavascriptInterface(new ValdelixJSObject(), ValdelixJSObject.name());
	}

	/**
	 * May be null; every callBack method below checks for null and drops the event when no
	 * container was supplied.
	 */
	protected ValdelixListenerContainer _container;
	protected SdkType _sdkType;
	protected Activity _activity;

	/**
	 * Each callBack method forwards one lifecycle event to the container and logs it first.
	 */
	protected void callBackOnOpened() {
		if (_container != null) {
			LogUtils.debug("### ValdelixAdViewCore: call OnOpened()");
			_container.OnOpened();
		}
	}

	protected void callBackOnFailedOpen(Throwable e) {
		if (_container != null) {
			LogUtils.debug("### ValdelixAdViewCore: call OnFailedOpen()");
			_container.OnFailedOpen(e);
		}
	}

	protected void callBackOnClosed() {
		if (_container != null) {
			LogUtils.debug("### ValdelixAdViewCore: call OnClosed()");
			_container.OnClosed();
		}
	}

	protected void callBackOnClosedWithError(int status, String errmsg) {
		if (_container != null) {
			LogUtils.debug("### ValdelixAdViewCore: call OnClosedWithError()");
			_container.OnClosedWithError(status, errmsg);
		}
	}

	protected void callBackOnLoaded() {
		if (_container != null) {
			LogUtils.debug("### ValdelixAdViewCore: call OnLoaded()");
			_container.OnLoaded();
		}
	}

	public ValdelixListenerContainer getValdelixListenerContainer() {
		return _container;
	}

	protected void setCloseOnBackKey(boolean _closeOnBackKey) {
		this._closeOnBackKey = _closeOnBackKey;
	}

	protected boolean getCloseOnBackKey() {
		return _closeOnBackKey;
	}

	protected void setIsFullScreen(boolean _isFullScreen) {
		this._isFullScreen = _isFullScreen;
	}

	public boolean isFullScreen() {
		return _isFullScreen;
	}

	protected void setIsInterstitial(boolean _isInterstitial) {
		this._isInterstitial = _isInterstitial;
	}

	public boolean isInterstitial() {
		return _isInterstitial;
	}

	// //////////////////////////////////////////////////////
	// common
	// //////////////////////////////////////////////////////

	/**
	 * Orientationを保存する
	 * 
	 * @param _orientation
	 */
	protected void saveOrientation(Integer _orientation) {
		this._orientation = _orientation;
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		// A full-screen ad takes focus back whenever it is lost, so it stays the focused view; an
		// area leaves it to the app's views beside it.
		// requestFocusFromTouch() is the fallback when touch mode refuses the normal request.
		if (!focused && isFullScreen()) {
			this.setFocusable(true);
			this.setFocusableInTouchMode(true);
			if (!this.requestFocus()) {
				this.requestFocusFromTouch();
			}
		}
	}

	/**
	 * ロード完了後のみ表示状態を反映し、指定された表示状態を保持する
	 */
	@Override
	public void setVisibility(int visibility) {
		// Example: before loading finishes, setVisibility(VISIBLE) stores VISIBLE but the view
		// stays GONE; after setLoadComplete(true), a call to setNowVisibility() makes it VISIBLE.
		if (loadComplete) {
			super.setVisibility(visibility);
		}
		mNowVisible = visibility;
	}

	/**
	 * ロードフラグを変更する
	 */
	public void setLoadComplete(boolean flg) {
		// Does not apply the stored visibility itself; callers must follow it with
		// setNowVisibility.
		loadComplete = flg;
	}

	/**
	 * 保持している表示状態を反映する
	 */
	public void setNowVisibility() {
		// Goes back through the override, so it has no on-screen effect while loadComplete is
		// still false.
		setVisibility(mNowVisible);
	}

	/**
	 * プログレスバーを設定する
	 */
	private void setProgressBar(ProgressBar pb) {
		pbar = pb;
	}

	/**
	 * プログレスバーを表示させる
	 */
	public void setProgressBarVisible() {
		LogUtils.debug("### ValdelixAdViewCore: setProgressBarVisible");
		setProgressBarVisibility(View.VISIBLE);
	}

	/**
	 * プログレスバーを非表示にする
	 */
	public void setProgressBarInvisible() {
		LogUtils.debug("### ValdelixAdViewCore: setProgressBarInvisible");
		setProgressBarVisibility(View.INVISIBLE);
	}

	/**
	 * プログレスバーの表示状態を切り替える
	 */
	private void setProgressBarVisibility(int visibility) {
		// pbar stays null on the openActivity path, so closing such a view skips the spinner
		// without error.
		if (pbar != null) {
			pbar.setVisibility(visibility);
		}
	}

	/**
	 * ViewをFrontにして、他のViewが前面にこないようにする
	 */
	public void bringAdViewToFront() {

		// フルスクリーン表示の場合のみ前面に出す
		if (!isFullScreen()) {
			// Area ads stay in their place in the app's layout; only full-screen ads are raised.
			return;
		}

		((ViewGroup) getParent()).bringToFront();
		// The parent is raised within its own parent first, and then this view within the parent,
		// so both layers end up on top; the view must be attached to a ViewGroup parent when it is
		// full-screen.
		bringToFront();
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
		if (!this.requestFocus()) {
			this.requestFocusFromTouch();
		}
	}

	/**
	 * Close処理のMain. Coreからアプリ層に対してClosedを通達する。
	 */
	public void close() {
		LogUtils.debug("### ValdelixAdViewCore: close called");

		// Cleanup comes first, so by the time the listener receives OnClosed the view is already
		// off the stack.
		closeWithoutCallback();

		callBackOnClosed();
	}

	/**
	 * 動作待機中にCloseを発生させた場合に使う。CallBackなし
	 * 
	 */
	public void closeWithoutCallback() {
		// 閉じたことを記録する
		isClosed = true;

		// クローズ時はインジケータを消しておく
		setProgressBarInvisible();

		// Taken off the stack before the UI removal, so the ValdelixAdViewUtils.bringAdViewToFront
		// call at the end raises whatever view remains.
		ValdelixAdViewUtils.adViewStackRemove(_sdkType, this);

		LogUtils.debug("### ValdelixAdViewCore: closeWithoutCallback called");

		// Only restores the orientation when saveOrientation was given a non-null value.
		if (_orientation != null) {
			// 画面を回転させていたときはもとのOrientationに戻す
			_activity.setRequestedOrientation(_orientation);
		}

		// Removes the parent from the grandparent rather than removing this view from its parent,
		// so the whole wrapper is dropped, including the progress overlay added beside the
		// WebView.
		_activity.runOnUiThread(() -> {
			ViewGroup parent = (ViewGroup) ValdelixAdViewCore.this.getParent();
			if (parent != null) {
				ViewGroup grandParent = (ViewGroup) parent.getParent();
				if (grandParent != null) {
					grandParent.removeView(parent);
				}
			}
			if (_popup != null) {
				// The exception is swallowed so the rest of the close still runs.
				try {
					_popup.dismiss();
				} catch (final IllegalArgumentException e) {
				}

				// Cleared so that a later close skips the dismiss call.
				_popup = null;
			}
		});

		// On the UI thread, the removal block above has already run synchronously by this point;
		// from another thread it is only queued and may run after this call.
		ValdelixAdViewUtils.bringAdViewToFront();
	}

	/**
	 * WEBView(広告枠, フルスクリーン)を開くため、広告呼び出しAPIを呼び出す.<br/>
	 * override ok
	 */
	public void openWebView(AdModel adModel, String adLocation, AdVerticalAlign vAlign) {

		// No network call happens before this handler on this path: mutexHandler calls
		// onSuccess(true) directly once the SDK is initialised.
		ValdelixNetworkHandler appliListHandler = new ValdelixNetworkHandler() {

			@Override
			public void onSuccess(Object responseObject) {

				if (isClosed) {
					LogUtils.debug("ValdelixAdViewCore: already closed");
					return;
				}

				HashMap<String, String> addParams = new HashMap<String, String>();

				// ---- 以降、リコメンド用処理 ----

				AdModel paramAdmodel = adModel;

				// The SDK type selects the builder. For any other type addParams stays empty, so
				// requestUrl remains null and the open fails below before the unknown-SDK branch
				// is reached.
				if (_sdkType == SdkType.SDK_RECOMMEND) {
					// URLのmake
					addParams = makeRecoomendUrl();
				}

				// ---- 以降、リワード用処理 ----

				if (_sdkType == SdkType.SDK_REWARD) {

					// URLのmake
					addParams = makeRewardUrl();

					// リワードの場合はこのパラメータを固定値にする
					paramAdmodel = null;
				}

				// APIをコールするURLを取り出す
				String requestUrl = null;

				// Finds the "url" entry, takes it out of the map and breaks right away, so the
				// iterator is never advanced after the map has changed.
				for (Iterator<String> it = addParams.keySet().iterator(); it.hasNext();) {

					String key = it.next();

					if (!key.equals("url"))
						continue;
					requestUrl = addParams.get(key);

					// 一時的に使うURLはaddParamsから取り除く
					addParams.remove(key);
					break;
				}

				// A missing URL reports failure and closes without sending OnClosed.
				if (requestUrl == null) {
					LogUtils.debug("ValdelixAdViewCore: unset url");
					callBackOnFailedOpen(new ValdelixException(ErrorCode.VALDELIX_UNEXPECTED_ERROR));
					closeWithoutCallback();
					return;
				}

				// 広告位置をセットする
				if (!TextUtils.isEmpty(adLocation)) {
					addParams.put("ad_location", adLocation);
				}
				if (paramAdmodel != null) {
					// For reward, paramAdmodel was set to null above, so ad_model is never sent.
					addParams.put("ad_model", paramAdmodel.getAdModelString());
				}
				if (vAlign != null) {
					addParams.put("vertical_align", String.valueOf(vAlign.getAlign()));
				}

				// Rechecked just before the URL is built, because a close may have arrived while
				// the parameters were being gathered.
				if (isClosed) {
					LogUtils.debug("ValdelixAdViewCore: already closed");
					return;
				}

				// URLのmake
				LogUtils.debug("-- ValdelixAdViewCore call API --");
				LogUtils.debug("url      :" + requestUrl);
				LogUtils.debug("params   :" + addParams);

				// Example: requestUrl U with {a=1, b=2} gives "U?a=1&b=2&", and deleteCharAt
				// removes the trailing '&'. With an empty map it removes the '?' instead, leaving
				// U. The order of keys follows HashMap iteration, and the values are appended
				// without encoding.
				StringBuilder rtUrl = new StringBuilder(requestUrl);

				rtUrl.append("?");
				for (Iterator<String> it = addParams.keySet().iterator(); it.hasNext();) {
					String key = it.next();
					rtUrl.append(key).append("=").append(addParams.get(key)).append("&");
				}
				rtUrl.deleteCharAt(rtUrl.length() - 1);
				LogUtils.debug("rturl    :" + rtUrl);

				// rtはエンコードして渡す
				String urlEncdRt = "";
				try {
					// The whole return URL is encoded so it travels as a single query value; if
					// encoding fails, an empty string is sent.
					urlEncdRt = URLEncoder.encode(rtUrl.toString(), "utf-8");
				} catch (UnsupportedEncodingException e1) {
					// エンコード失敗時は空文字でチャレンジする
					LogUtils.printStackTrace(e1);
				}
				LogUtils.debug("rturl-enc:" + urlEncdRt);

				// LoginAPIを先に噛ませるURLを作成
				String loginUrl;
				// The recommend login choice uses the same limit-tracking or empty-UDID test as
				// makeRecoomendUrl, so the anonymous login is paired with the anonymous index URL.
				if (_sdkType == SdkType.SDK_REWARD) {
					loginUrl = URL.REWARD_RA1_LOGIN.getUrl();
				} else if (_sdkType == SdkType.SDK_RECOMMEND) {
					if (GoogleAdvertisingId.isLimitAdTrackingEnabled() || TextUtils.isEmpty(ValdelixSettings.getUdid())) {
						loginUrl = URL.RECOMMEND_LA1_UNKNOWN_LOGIN.getUrl();
					} else {
						loginUrl = URL.RECOMMEND_LA1_LOGIN.getUrl();
					}
				} else {
					LogUtils.debug("ValdelixAdViewCore: Unknown SDK");
					callBackOnFailedOpen(new ValdelixException(ErrorCode.VALDELIX_UNEXPECTED_ERROR));
					closeWithoutCallback();
					return;
				}

				// The encoded return URL goes into makeLoginParams and is then put again as rturl,
				// so the final map always carries rturl equal to urlEncdRt, whatever
				// makeLoginParams set for that key.
				String udid = ValdelixSettings.getUdid();
				String userId = ValdelixSettings.getUserId();

				// LoginAPIのリクエストパラメータを構築
				HashMap<String, String> loginParamsMap = ValdelixSession.makeLoginParams(_sdkType, udid, userId, urlEncdRt);

				// リダイレクトURLをセット
				loginParamsMap.put("rturl", urlEncdRt);

				// WebViewを設定 開始

				setIsInterstitial(adModel == AdModel.INTERSTITIAL);

				// WebViewを開始
				_activity.runOnUiThread(() -> loadRequestURL(loginUrl, loginParamsMap));
			}

			@Override
			public void onFailure(Throwable e) {
				// Reports the error, then closes without OnClosed, so the listener sees a single
				// failure event.
				callBackOnFailedOpen(e);
				closeWithoutCallback();
			}
		};

		ValdelixMutexCheckHandler mutexHandler = new ValdelixMutexCheckHandler() {

			@Override
			public void onFinish(boolean result) {
				// check() is polled through ValdelixMutex; true means Utils.isSDKInitialized()
				// held, and false leads to VALDELIX_NEED_TO_INITIALIZE.
				if (result) {
					if (isClosed) {
						LogUtils.debug("ValdelixAdViewCore: already closed");
						return;
					}
					// Runs on whichever thread ValdelixMutex delivers onFinish on, which is why
					// the handler posts its WebView work with runOnUiThread.
					appliListHandler.onSuccess(true);
				} else {
					callBackOnFailedOpen(new ValdelixException(ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
					closeWithoutCallback();
				}
			}

			@Override
			public boolean check() {
				return Utils.isSDKInitialized();
			}
		};

		// 表示中のViewとしてスタックに追加する
		ValdelixAdViewUtils.adViewStackPush(_sdkType, this);
		// Waits until Utils.isSDKInitialized() holds. onFinish(false) reports
		// VALDELIX_NEED_TO_INITIALIZE instead of opening.
		ValdelixMutex.WaitFor(null, mutexHandler);
	}

	/***
	 * 接続してぺージを開く
	 * 
	 * @param requestUrl
	 * @param addParams
	 */
	protected void loadRequestURL(String requestUrl, HashMap<String, String> addParams) {

		// APIをコールするURLを取り出す
		String url = requestUrl;

		// WebViewを設定

		this.setWebViewClient(new ValdelixWebViewClient(_activity, _container));
		// The transparent background lets the app's content show through any part the page leaves
		// unpainted.
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setScrollBarStyle(0);
		this.setHorizontalScrollBarEnabled(false);

		// The interstitial flag is used only once: after this the vertical scrollbar is off and
		// isInterstitial() returns false.
		if (isInterstitial()) {
			this.setVerticalScrollBarEnabled(false);
			this.setIsInterstitial(false);
		}

		this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		WebSettings settings = this.getSettings();
		settings.setDatabaseEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		// Native ads open their page rendered into the cache folder (file://).
		settings.setAllowFileAccess(true);
		// Even with file access on, pages loaded from file URLs may not read other file URLs or
		// reach other origins from script.
		settings.setAllowFileAccessFromFileURLs(false);
		settings.setAllowUniversalAccessFromFileURLs(false);

		// install_ad_id_list[0~]の形に整形する
		// install_ad_id_listのパラメータが入っているので、パラメータから取り除く

		String installIdList = null;
		// addParams may be null; in that case the expansion below is skipped because installIdList
		// stays null.
		if (addParams != null) {
			for (Iterator<String> it = addParams.keySet().iterator(); it.hasNext();) {
				String keyTmp = it.next();
				if (Objects.equals(keyTmp, "install_ad_id_list")) {
					installIdList = addParams.get(keyTmp);
					addParams.remove(keyTmp);
					break;
				}
			}
		}

		// Splits on ';', skips empty pieces and numbers the rest in order: "a;;b;" becomes
		// install_ad_id_list[0]=a and install_ad_id_list[1]=b.
		if (installIdList != null) {
			String[] resultArray = installIdList.split(";");
			int count = 0;
			for (String str : resultArray) {
				if (str == null || str.equals("")) {
					continue;
				}
				addParams.put("install_ad_id_list[" + count + "]", str);
				count++;
			}
		}

		StringBuilder fullUrl = ValdelixConnectionUtils.makeURL(url, false, addParams, true);
		LogUtils.debug("webview: " + new String(fullUrl));

		// WebViewを開く

		this.loadUrl(new String(fullUrl));

	}

	/***
	 * WEBView表示(広告枠)を開くため、広告呼び出しAPIを呼び出す.
	 * 
	 * override ok
	 * 
	 * @param parent
	 * @param bounds
	 * @param adModel
	 * @param adLocation
	 * @param vAlign
	 */
	public void openAdArea(final ViewGroup parent, final Rect bounds, final AdModel adModel, final String adLocation, final AdVerticalAlign vAlign) {

		// Viewの追加はUIスレッドで行う
		_activity.runOnUiThread(() -> openAdAreaMain(parent, bounds, adModel, adLocation, vAlign));
	}

	/**
	 * bounds are used as margins, not coordinates: Rect(10,20,30,40) leaves gaps of 10 left, 20
	 * top, 30 right and 40 bottom inside the parent. A null bounds gives zero margins, so the view
	 * fills the parent.
	 */
	private void openAdAreaMain(final ViewGroup parent, final Rect bounds, final AdModel adModel, final String adLocation, final AdVerticalAlign vAlign) {

		// LayoutParamsの設定 開始

		int left = 0;
		int top = 0;
		int right = 0;
		int bottom = 0;

		if (bounds != null) {
			left = bounds.left;
			top = bounds.top;
			right = bounds.right;
			bottom = bounds.bottom;
		}

		// RelativeLayout.LayoutParams is used whatever the parent's type; the margins are honoured
		// only by parents that read margin layout params.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		params.setMargins(left, top, right, bottom);

		// WebViewをparentに追加

		parent.addView(this, params);
		// Raises the container itself within its own parent so the ad is not drawn under sibling
		// views.
		parent.bringToFront();

		// WebViewが他のViewの背面に回らないようにする
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
		if (!this.requestFocus()) {
			this.requestFocusFromTouch();
		}

		// Progressをparentに追加

		RelativeLayout progContent = new RelativeLayout(_activity);
		// The overlay gets the same margins and is added after the WebView, so it covers exactly
		// the ad's area and is drawn above it.
		parent.addView(progContent, params);
		ProgressBar progBar = new ProgressBar(_activity, null, android.R.attr.progressBarStyle);
		progBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		RelativeLayout.LayoutParams progBarParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		progBarParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE); // 親ビューの中央に配置
		progContent.addView(progBar, progBarParams);
		progBar.bringToFront();
		// Registered so that closeWithoutCallback can hide it; the spinner is visible from the
		// moment the view is added.
		setProgressBar(progBar);
		setProgressBarVisible();

		// WebViewを開く
		openWebView(adModel, adLocation, vAlign);
	}

	/**
	 * Returns the query parameters together with a "url" entry holding the API address; callers
	 * must remove that entry before building the query.
	 */
	public static HashMap<String, String> makeRecoomendUrl() {

		// インストールされているアプリの一覧を処理する
		StringBuilder sb = new StringBuilder();
		List<String> installedAdidList = RecommendNetworkCore.getInstalledAdidList();

		// Empty ids are dropped while joining with ';', then the string is split again at the step
		// below and re-indexed: ["x", "", "y"] becomes "x;y;", giving install_ad_id_list[0]=x and
		// install_ad_id_list[1]=y.
		for (String appli_client_id : installedAdidList) {
			if (appli_client_id == null || appli_client_id.equals("")) {
				continue;
			}
			sb.append(appli_client_id).append(";");
		}
		// ---------------------------

		String urlClient;
		HashMap<String, String> addParams = new HashMap<String, String>();
		// With limited ad tracking or no UDID, the anonymous index URL is used and the UA
		// parameters plus country code are sent; otherwise none of these are added.
		if (GoogleAdvertisingId.isLimitAdTrackingEnabled() || TextUtils.isEmpty(ValdelixSettings.getUdid())) {
			urlClient = URL.RECOMMEND_L2_UNKNOWN_APP_INDEX.getUrl();
			addParams.putAll(ValdelixSettings.getUaParamsGET());
			addParams.put("country_code", ValdelixSettings.getNewCountryCode());
		} else {
			urlClient = URL.RECOMMEND_L2_APP_INDEX.getUrl();
		}

		// カテゴリを指定すれば指定カテゴリ表示
		addParams.put("category_id", ValdelixSettings.getCategoryId());

		// install_ad_id_list[0~]の形に整形する

		if (!TextUtils.isEmpty(sb.toString())) {

			String resultArray[] = sb.toString().split(";");

			int count = 0;
			for (String str : resultArray) {
				if (str == null || str.equals("")) {
					continue;
				}

				addParams.put("install_ad_id_list[" + count + "]", str);
				count++;
			}

		}

		addParams.put("is_sdk", "1");

		addParams.put("url", urlClient);

		return addParams;
	}

	/**
	 * Same contract as makeRecoomendUrl: the parameters come back with a "url" entry that the
	 * caller strips.
	 */
	public static HashMap<String, String> makeRewardUrl() {
		// ---------------------------
		// リワード用の処理
		// ---------------------------
		// インストールされているアプリの一覧を処理する
		StringBuilder sb = new StringBuilder();
		List<String> installedAppliIdList = RewardNetworkCore.getInstalledAppliIdList();

		// Ids are joined without filtering; empty pieces are dropped after the split, so only
		// non-empty ids get contiguous appli_id_list indexes.
		for (int i = 0; i < installedAppliIdList.size(); i++) {

			String appli_client_id = installedAppliIdList.get(i);

			sb.append(appli_client_id).append(";");
		}
		// ---------------------------

		// ＡＰＩ接続URLを渡す
		String urlClient = URL.REWARD_R3_APP_INDEX.getUrl();

		// No ad_location, ad_model or vertical_align is set here; the callers add the ones that
		// apply, and they drop ad_model for reward.
		HashMap<String, String> addParams = new HashMap<String, String>();

		// appli_id_list[0~]の形に整形する

		if (!TextUtils.isEmpty(sb.toString())) {

			String[] resultArray = sb.toString().split(";");

			int count = 0;
			for (String str : resultArray) {
				if (str == null || str.equals("")) {
					continue;
				}
				addParams.put("appli_id_list[" + count + "]", str);
				count++;
			}

		}

		addParams.put("url", urlClient);

		return addParams;
	}

	// override ok
	public void openActivity(AdModel adModel, String adLocation, AdVerticalAlign vAlign) {

		// Unlike openWebView, this runs synchronously on the caller's thread, with no wait for SDK
		// initialisation and no push onto the ad-view stack.
		if (isClosed) {
			LogUtils.debug("ValdelixAdViewCore: already closed");
			return;
		}

		// Activityを確保

		Intent intent = new Intent(_activity, ValdelixWebViewActivity.class); // WebViewActivity
		intent.setAction(Intent.ACTION_VIEW);
		// CLEAR_TOP with SINGLE_TOP reuses an existing ValdelixWebViewActivity instance that is
		// already on top, instead of stacking a second one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// One code serves as the intent extra, the startActivityForResult request code and the key
		// for the listener registry.
		int uniqueRequestCode = ValdelixWorks.getRequestCode(); // リクエストコード
		intent.putExtra("requestCode", uniqueRequestCode);

		// 前回の表示状態とリスナーを初期化する
		Utils.removeSharedPreferenceData(EncryptionUtils.encryptAES128("opened0519", "opened" + uniqueRequestCode));
		// Any listener left under this code is removed before the container is registered, so the
		// activity resolves this container for the code.
		ValdelixCore.deleteWebViewListener(uniqueRequestCode);
		ValdelixCore.setWebViewListener(uniqueRequestCode, _container);

		intent.putExtra("sdktype", _sdkType.getTypeName());

		// URL設定
		HashMap<String, String> rtParams = new HashMap<String, String>();

		AdModel paramAdmodel = adModel;

		// Same builder choice as openWebView; another SDK type leaves rtParams without a url, and
		// the method fails at the check below.
		if (_sdkType == SdkType.SDK_RECOMMEND) {
			// URLのmake
			rtParams = makeRecoomendUrl();
		} else if (_sdkType == SdkType.SDK_REWARD) {
			// URLのmake
			rtParams = makeRewardUrl();

			// リワードの場合はこのパラメータを固定値にする
			paramAdmodel = null;
		}

		// APIをコールするURLを取り出す
		String url_call = null;
		// Takes the "url" entry out and stops at once, so the iterator is not advanced after the
		// removal.
		for (Iterator<String> it = rtParams.keySet().iterator(); it.hasNext();) {

			String key = it.next();
			if (key.equals("url")) {
				url_call = rtParams.get(key);

				// 一時的に使うURLはaddParamsから取り除く
				rtParams.remove(key);
				break;
			}

		}

		if (url_call == null) {
			LogUtils.debug("ValdelixAdViewCore: unset url");
			callBackOnFailedOpen(new ValdelixException(ErrorCode.VALDELIX_UNEXPECTED_ERROR));
			closeWithoutCallback();
			return;
		}

		// 広告位置をセットする
		if (!TextUtils.isEmpty(adLocation)) {
			rtParams.put("ad_location", adLocation);
		}
		if (paramAdmodel != null) {
			rtParams.put("ad_model", paramAdmodel.getAdModelString());
		}
		if (vAlign != null) {
			rtParams.put("vertical_align", String.valueOf(vAlign.getAlign()));
		}

		// This check can only trip if a close ran on another thread while the parameters were
		// being built.
		if (isClosed) {
			LogUtils.debug("ValdelixAdViewCore: already closed");
			return;
		}

		StringBuilder fullUrl = null;
		StringBuilder rtUrl = null;

		// URLのmake
		LogUtils.debug("-- ValdelixAdViewCore call API --");
		LogUtils.debug("url      :" + url_call);
		LogUtils.debug("params   :" + rtParams);

		// install_ad_id_list[0~]の形に整形する

		String installIdList = null;
		// Here the install_ad_id_list expansion is applied to the return parameters before
		// encoding, whereas openWebView applies it to the login parameters inside loadRequestURL.
		for (Iterator<String> it = rtParams.keySet().iterator(); it.hasNext();) {
			String keyTmp = it.next();
			if (Objects.equals(keyTmp, "install_ad_id_list")) {
				installIdList = rtParams.get(keyTmp);
				rtParams.remove(keyTmp);
				break;
			}
		}

		if (installIdList != null) {

			String[] resultArray = installIdList.split(";");

			int count = 0;
			for (String str : resultArray) {
				if (str == null || str.equals("")) {
					continue;
				}
				rtParams.put("install_ad_id_list[" + count + "]", str);
				count++;
			}
		}

		rtUrl = new StringBuilder(url_call);

		rtUrl.append("?");
		// Builds the same "U?k=v&..." form as openWebView, with the trailing '&' (or a lone '?')
		// removed below.
		for (Iterator<String> it = rtParams.keySet().iterator(); it.hasNext();) {
			String key = it.next();

			rtUrl.append(key).append("=").append(rtParams.get(key)).append("&");
		}

		rtUrl.deleteCharAt(rtUrl.length() - 1);
		LogUtils.debug("rturl    :" + rtUrl);

		// rtはエンコードして渡す
		String urlEncdRt = "";
		try {
			// On encoding failure the empty string is sent as rturl.
			urlEncdRt = URLEncoder.encode(rtUrl.toString(), "utf-8");
		} catch (UnsupportedEncodingException e1) {
			// エンコード失敗時は空文字でチャレンジする
			LogUtils.printStackTrace(e1);
		}
		LogUtils.debug("rturl-enc:" + urlEncdRt);

		// URLのmake

		String urlClient = "";
		if (_sdkType == SdkType.SDK_REWARD) {
			urlClient = URL.REWARD_RA1_LOGIN.getUrl();
		} else if (_sdkType == SdkType.SDK_RECOMMEND) {
			if (GoogleAdvertisingId.isLimitAdTrackingEnabled() || TextUtils.isEmpty(ValdelixSettings.getUdid())) {
				urlClient = URL.RECOMMEND_LA1_UNKNOWN_LOGIN.getUrl();
			} else {
				urlClient = URL.RECOMMEND_LA1_LOGIN.getUrl();
			}
		} else {
			LogUtils.debug("ValdelixAdViewCore: Unknown SDK");
			callBackOnFailedOpen(new ValdelixException(ErrorCode.VALDELIX_UNEXPECTED_ERROR));
			closeWithoutCallback();
			return;
		}
		// rturl is set again after makeLoginParams, exactly as on the in-place path.
		String udid = ValdelixSettings.getUdid();
		String userid = ValdelixSettings.getUserId();
		HashMap<String, String> addParams = ValdelixSession.makeLoginParams(_sdkType, udid, userid, urlEncdRt);
		addParams.put("rturl", urlEncdRt);
		fullUrl = ValdelixConnectionUtils.makeURL(urlClient, false, addParams, true);

		// The activity receives the finished login URL and does not rebuild it.
		intent.putExtra("url", new String(fullUrl));

		LogUtils.debug("##### Start WebView Activity : " + new String(fullUrl));

		// The result comes back to the host activity under uniqueRequestCode.
		_activity.startActivityForResult(intent, uniqueRequestCode);
	}

	/**
	 * Like openAdArea, except the page URL is supplied by the caller instead of being built from
	 * the recommend or reward parameters.
	 */
	public void openAdAreaNative(final ViewGroup parent, final Rect bounds, final AdModel adModel, final String adLocation, final AdVerticalAlign vAlign,
			final String url) {

		// Viewの追加はUIスレッドで行う
		_activity.runOnUiThread(() -> openAdAreaMainNative(parent, bounds, adModel, adLocation, vAlign, url));
	}

	/**
	 * Same layout as openAdAreaMain, except that the interstitial flag is set here, before the
	 * wait, rather than inside the handler.
	 */
	private void openAdAreaMainNative(final ViewGroup parent, final Rect bounds, final AdModel adModel, final String adLocation, final AdVerticalAlign vAlign,
			final String url) {

		// LayoutParamsの設定 開始

		int left = 0;
		int top = 0;
		int right = 0;
		int bottom = 0;

		if (bounds != null) {
			left = bounds.left;
			top = bounds.top;
			right = bounds.right;
			bottom = bounds.bottom;
		}

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		params.setMargins(left, top, right, bottom);

		// WebViewをparentに追加

		parent.addView(this, params);
		parent.bringToFront();

		// WebViewが他のViewの背面に回らないようにする
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
		if (!this.requestFocus()) {
			this.requestFocusFromTouch();
		}

		// Progressをparentに追加

		RelativeLayout progContent = new RelativeLayout(_activity);
		parent.addView(progContent, params);
		ProgressBar progBar = new ProgressBar(_activity, null, android.R.attr.progressBarStyle);
		// These MATCH_PARENT params are replaced by progBarParams when addView is called below, so
		// the spinner is laid out as WRAP_CONTENT and centred.
		progBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		RelativeLayout.LayoutParams progBarParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		progBarParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE); // 親ビューの中央に配置
		progContent.addView(progBar, progBarParams);
		progBar.bringToFront();
		setProgressBar(progBar);
		setProgressBarVisible();

		// 広告枠表示

		setIsInterstitial(adModel == AdModel.INTERSTITIAL);

		// WebViewを開く
		openWebViewNative(adModel, adLocation, vAlign, url);
	}

	/**
	 * Unlike openWebView, a ValdelixSession is started first, and its handler receives the result;
	 * the given URL is then loaded with only the ad_location, ad_model and vertical_align
	 * parameters. ad_model is kept here even for reward.
	 */
	public void openWebViewNative(final AdModel adModel, final String adLocation, final AdVerticalAlign vAlign, final String url) {

		ValdelixNetworkHandler appliListHandler = new ValdelixNetworkHandler() {

			@Override
			public void onSuccess(Object responseObject) {
				if (isClosed) {
					LogUtils.debug("ValdelixAdViewCore: already closed");
					return;
				}
				HashMap<String, String> addParams = new HashMap<String, String>();

				// A null URL fails after the session has been established, and closes without
				// OnClosed.
				if (url != null) {

					// 広告位置をセットする
					if (!TextUtils.isEmpty(adLocation)) {
						addParams.put("ad_location", adLocation);
					}
					if (adModel != null) {
						addParams.put("ad_model", adModel.getAdModelString());
					}
					if (vAlign != null) {
						addParams.put("vertical_align", String.valueOf(vAlign.getAlign()));
					}

					// URLのmake
					LogUtils.debug("-- ValdelixAdViewCore call API --");
					LogUtils.debug("url   :" + url);
					LogUtils.debug("params:" + addParams);

					// WebViewを開く
					_activity.runOnUiThread(() -> loadRequestURL(url, addParams));

				} else {
					LogUtils.debug("ValdelixAdViewCore: unset url");
					callBackOnFailedOpen(new ValdelixException(ErrorCode.VALDELIX_UNEXPECTED_ERROR));
					closeWithoutCallback();
				}
			}

			@Override
			public void onFailure(Throwable e) {
				callBackOnFailedOpen(e);
				closeWithoutCallback();
			}
		};

		ValdelixMutexCheckHandler mutexHandler = new ValdelixMutexCheckHandler() {

			@Override
			public void onFinish(boolean result) {
				if (result) {
					if (isClosed) {
						LogUtils.debug("ValdelixAdViewCore: already closed");
						return;
					}

					// ログインAPI
					ValdelixSession appliSession = new ValdelixSession(_sdkType);
					// The session calls appliListHandler.onSuccess or onFailure, and onSuccess
					// posts the load to the UI thread.
					appliSession.startSession(appliListHandler);
				} else {
					callBackOnFailedOpen(new ValdelixException(ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
					closeWithoutCallback();
				}
			}

			@Override
			public boolean check() {
				return Utils.isSDKInitialized();
			}
		};

		// 表示中のViewとしてスタックに追加する
		ValdelixAdViewUtils.adViewStackPush(_sdkType, this);
		// Uses the same initialisation wait as openWebView; a false result reports
		// VALDELIX_NEED_TO_INITIALIZE.
		ValdelixMutex.WaitFor(null, mutexHandler);
	}

	@Override
	protected int computeHorizontalScrollRange() {
		// Reports a horizontal range of zero to the View scrolling code, in line with the
		// horizontal scrollbar being disabled in loadRequestURL.
		return 0;
	}
}
