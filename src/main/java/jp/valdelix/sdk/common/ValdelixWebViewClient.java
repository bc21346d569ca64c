package jp.valdelix.sdk.common;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.HashMap;

import jp.valdelix.sdk.common.adview.ValdelixAdViewCore;
import jp.valdelix.sdk.common.adview.ValdelixAdViewInterstitial;
import jp.valdelix.sdk.common.adview.ValdelixAdViewOwn;
import jp.valdelix.sdk.common.adview.ValdelixAdViewScreen;
import jp.valdelix.sdk.common.adview.ValdelixAdViewUtils;
import jp.valdelix.sdk.common.network.ValdelixHttpClient;
import jp.valdelix.sdk.common.network.ValdelixHttpJsonResponseHandler;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.Adid;
import jp.valdelix.sdk.common.util.GoogleAdvertisingId;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Utils;
import jp.valdelix.sdk.recommend.RecommendNetwork;

import org.json.JSONException;
import org.json.JSONObject;

/***
 * CHECKSTYLE:OFF
 */

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ValdelixWebViewClient extends WebViewClient {

	/**
	 * 広告表示Activity生成元Activity
     */
	private final Activity _activity;

	/**
	 * コンテナクラス
	 */
	private final ValdelixListenerContainer _container;

	/**
	 * Set by setIsActivityView; when true, onPageStarted builds a centered spinner over the
	 * activity's content the first time a page starts.
	 */
	private boolean isActivity = false;

	/**
	 * Raised by either onReceivedError for a main-frame error, cleared at each onPageStarted, and
	 * read by onPageFinished to take the failure path instead of the opened and loaded callbacks.
	 */
	private boolean mIsFailure = false;
	private int mErrorCode;
	/**
	 * Description from the last recorded main-frame error; onPageFinished wraps it in the
	 * exception it passes to OnFailedOpen.
	 */
	private String mErrorDescription;
	/**
	 * Spinner driven by the show and hide helpers; setProgressBar keeps the first one it is given,
	 * and while this is null those helpers do nothing.
	 */
	private ProgressBar pbar = null;

	/**
	 * コンストラクタ
	 *
	 * @param activity
	 * @param container
     */
	public ValdelixWebViewClient(
			Activity activity,
			ValdelixListenerContainer container) {
		super();
		_activity = activity;
		_container = container;
	}

	/**
	 * リスナの OnOpened を呼び出す
     */
	protected void callBackOnOpened() {
		// Each callback helper does nothing when no container was given, so the client also runs
		// without a listener.
		if (_container != null) {
			LogUtils.debug("### ValdelixWebViewClient: call OnOpened()");
			_container.OnOpened();
		}
	}

	/**
	 * リスナの OnFailedOpen を呼び出す
	 * @param e     エラー引数
     */
	protected void callBackOnFailedOpen(Throwable e) {
		if (_container != null) {
			LogUtils.debug("### ValdelixWebViewClient: call OnFailedOpen()");
			_container.OnFailedOpen(e);
		}
	}

	/**
	 * リスナの OnClosed を呼び出す
	 */
	protected void callBackOnClosed() {
		if (_container != null) {
			LogUtils.debug("### ValdelixWebViewClient: call OnClosed()");
			_container.OnClosed();
		}
	}

	/**
	 * リスナの OnClosedWithError を呼び出す
	 */
	protected void callBackOnClosedWithError(int errorCode, String description) {
		if (_container != null) {
			LogUtils.debug("### ValdelixWebViewClient: call OnClosedWithError()");
			_container.OnClosedWithError(errorCode, description);
		}
	}

	/**
	 * リスナの OnLoaded を呼び出す
     */
	protected void callBackOnLoaded() {
		if (_container != null) {
			LogUtils.debug("### ValdelixWebViewClient: call OnLoaded()");
			_container.OnLoaded();
		}
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	public boolean shouldOverrideUrlLoading(final WebView view, String url) {
		LogUtils.debug("### webview client: shouldOverrideUrlLoading: " + url);

		URI uri = null;
		// An unparsable URL is logged and answered with false, which leaves the WebView to load it
		// itself.
		try {
			uri = new URI(url);
		} catch (URISyntaxException e) {
			LogUtils.printStackTrace(e);
			return false;
		}

		String uriScheme = uri.getScheme();
		String uriHost = uri.getHost();
		String uriQuery = uri.getQuery();

		String uriPath = uri.getPath();
		if (uriPath != null && uriPath.startsWith("/")) {
			uriPath = uriPath.substring(1);
		}

		// getPort returns -1 when the URL names no port, so only links with an explicit ":80"
		// reach the custom-scheme branch.
		int uriPort = uri.getPort();

		LogUtils.debug("### webview client: scheme: " + uriScheme);
		LogUtils.debug("### webview client: host: " + uriHost);
		LogUtils.debug("### webview client: query: " + uriQuery);
		LogUtils.debug("### webview client: path: " + uriPath);
		LogUtils.debug("### webview client: port: " + uriPort);

		// App-list pages are inspected only while the own ad view is initialized; a URL matching
		// neither branch reaches the final false and loads unchanged.
		if (ValdelixAdViewOwn.IsInitialize()
				&& (url.contains(ValdelixApiUrl.URL.RECOMMEND_L2_APP_INDEX.getUrl() )
				|| url
						.contains(ValdelixApiUrl.URL.RECOMMEND_L2_UNKNOWN_APP_INDEX.getUrl()))) {
			// アプリリストの URL は country_code の変更を確認し、そのまま WebView で読み込む
			if (uriQuery != null) {
				String[] params = uriQuery.split("&");
				String country_code = null;
				int index;
				for (String param : params) {
					index = param.indexOf("country_code");
					if (index >= 0) {
						// 13 is the length of "country_code=", so the pair "country_code=JP"
						// yields "JP". Every parameter below uses the same name-length-plus-one
						// offset, and the last matching pair wins.
						index += 13;
						country_code = param.substring(index);
					}
				}

				// A nonempty code that differs from the stored one resets the cached ad data
				// through changeDest before the page loads.
				if (country_code != null && country_code.length() >= 1
						&& !country_code.equals(ValdelixSettings.getCountryCode())) {
					changeDest();
				}
			}

			// Returning false lets the WebView load the app-list page itself.
			return (false);

		} else if ("valdelix".equals(uriScheme) && "ext-app".equals(uriHost)
				&& uriPort == 80) {
			// カスタム URL スキームでの処理

			if (uriPath != null && (uriPath.equals("close") || uriPath.startsWith("close/"))) {
				// close 動作
				LogUtils.debug("### webview client: ext-app/close により閉じられます");
				// An ad view closes itself, while for a plain WebView the client reports OnClosed
				// directly. Both "close" and "close/..." paths match.
				if (view instanceof ValdelixAdViewCore) {
					((ValdelixAdViewCore) view).close();
				} else {
					callBackOnClosed();
				}
				setProgressBarInvisible();
				return true;
			}

			// "send" logs a click to the server and then loads the target page in this same
			// WebView.
			if ("send".equals(uriPath) && uriQuery != null) {
				setProgressBarInvisible();
				// ###### NON_LINT ######
				String
						sendUrl = null, subUrl = null, sendFrom = null, sendTo = null, isSdk = null, adType = null, adModel = null,
						system = null, impressionId = null, adLocation = null, appliIdTo = null, creativeId = null,
						displayNumber = null, incentiveType = null, installFlg = null, countryCode = null, userId = null,
						packageName = null;
				// Each "&"-separated pair is matched by searching for the name anywhere inside it,
				// and each value is kept raw, without URL decoding.
				String[] params = uriQuery.split("&");
				int index;
				for (String param : params) {
					index = param.indexOf("url");
					// The index-below-3 check stops "suburl=..." from matching here, because "url"
					// sits at index 3 in it; with "url=abc" the index is 0 and the value starts at
					// offset 4.
					if (index >= 0 && index < 3) {
						index += 4;
						sendUrl = param.substring(index);
					}
					index = param.indexOf("suburl");
					if (index >= 0) {
						index += 7;
						subUrl = param.substring(index);
					}

					index = param.indexOf("ad_id_from");
					if (index >= 0) {
						index += 11;
						sendFrom = param.substring(index);
					}

					index = param.indexOf("ad_id_to");
					if (index >= 0) {
						index += 9;
						sendTo = param.substring(index);
					}

					index = param.indexOf("is_sdk");
					if (index >= 0) {
						index += 7;
						isSdk = param.substring(index);
					}

					index = param.indexOf("ad_type");
					if (index >= 0) {
						index += 8;
						adType = param.substring(index);
					}
					index = param.indexOf("ad_model");
					if (index >= 0) {
						index += 9;
						adModel = param.substring(index);
					}
					index = param.indexOf("system");
					if (index >= 0) {
						index += 7;
						system = param.substring(index);
					}
					index = param.indexOf("impression_id");
					if (index >= 0) {
						index += 14;
						impressionId = param.substring(index);
					}
					index = param.indexOf("ad_location");
					if (index >= 0) {
						index += 12;
						adLocation = param.substring(index);
					}
					index = param.indexOf("appli_id_to");
					if (index >= 0) {
						index += 12;
						appliIdTo = param.substring(index);
					}
					index = param.indexOf("creative_id");
					if (index >= 0) {
						index += 12;
						creativeId = param.substring(index);
					}
					index = param.indexOf("display_number");
					if (index >= 0) {
						index += 15;
						displayNumber = param.substring(index);
					}
					index = param.indexOf("incentive_type");
					if (index >= 0) {
						index += 15;
						incentiveType = param.substring(index);
					}
					index = param.indexOf("install_flg");
					if (index >= 0) {
						index += 12;
						installFlg = param.substring(index);
					}
					index = param.indexOf("country_code");
					if (index >= 0) {
						index += 13;
						countryCode = param.substring(index);
					}
					index = param.indexOf("user_id");
					if (index >= 0) {
						index += 8;
						userId = param.substring(index);
					}
					index = param.indexOf("default_package");
					if (index >= 0) {
						index += 16;
						packageName = param.substring(index);
					}
					LogUtils.debug("### webview client: ext-app/send param : " + param);
				}

				// 開くURLにGETでパラメータを付与する
				sendUrl += "?ad_id_from=" + sendFrom;
				// These attribution fields are appended as GET parameters to the page that is
				// opened after the click log.
				sendUrl += "&ad_id_to=" + sendTo;
				sendUrl += "&is_sdk=" + isSdk;
				sendUrl += "&ad_type=" + adType;
				sendUrl += "&ad_model=" + adModel;

				// クリックIDを生成
				final String f_click_id = ValdelixClickId.newClickId();
				// Final copies are captured for the anonymous handler below, which runs only after
				// the request completes.
				final String f_appli_id = appliIdTo;
				final String f_package_name = packageName;
				final String __url = sendUrl;
				HashMap<String, String> nameValuePair = new HashMap<String, String>();
				nameValuePair.put("system", system);
				nameValuePair.put("ad_type", adType);
				nameValuePair.put("impression_id", impressionId);
				nameValuePair.put("ad_model", adModel);
				nameValuePair.put("ad_location", adLocation);
				nameValuePair.put("appli_id_to", appliIdTo);
				nameValuePair.put("creative_id", creativeId);
				nameValuePair.put("display_number", displayNumber);
				nameValuePair.put("incentive_type", incentiveType);
				nameValuePair.put("install_flg", installFlg);
				// AdvertisingID が使えない場合
				if(GoogleAdvertisingId.isLimitAdTrackingEnabled() || TextUtils.isEmpty(ValdelixSettings.getUdid())) {
					// The country code comes from the link, while the user id comes from the
					// stored settings.
					nameValuePair.put("country_code", countryCode);
					nameValuePair.put("user_id", ValdelixSettings.getUserId());
				}
				nameValuePair.put("click_id", f_click_id);

				ValdelixHttpJsonResponseHandler handler = new ValdelixHttpJsonResponseHandler() {
					@Override
					protected void onSuccess(JSONObject reponse) {
						try {
							// An error_code of "100000000" marks success, and only then is the
							// click id registered. Every outcome, including a JSON error or a
							// failed request, still loads __url, so the user reaches the target
							// page.
							if ("100000000".equals(reponse.getString("error_code"))) {
								LogUtils.debug("########## Success : AN-3/AN-3U Success. ##########");
								ValdelixClickId.registItem(f_click_id, f_appli_id, f_package_name);
							} else {
								LogUtils.debug("########## Error 1 : AN-3/AN-3U Error. ##########");
							}
							LogUtils.debug(reponse.toString(4));
							view.loadUrl(__url);
						} catch (JSONException e) {
							LogUtils.debug("########## Error 2 : AN-3/AN-3U Error. ##########");
							LogUtils.printStackTrace(e);
							view.loadUrl(__url);
						}
					}

					@Override
					protected void onFailure(Throwable e, JSONObject response) {
						LogUtils.debug("########## Error 3 : AN-3/AN-3U Error. ##########");
						if (response != null) {
							LogUtils.debug(response.toString());
						}
						LogUtils.printStackTrace(e);
						view.loadUrl(__url);
					}
				};

				// Under the same condition as above, the user-agent parameters from settings are
				// added to the POST body.
				if(GoogleAdvertisingId.isLimitAdTrackingEnabled() || TextUtils.isEmpty(ValdelixSettings.getUdid())) {
					nameValuePair.putAll(ValdelixSettings.getUaParamsPOST());
				}
				// The click log goes only to the SDK's own server; a link naming another host just opens its page.
				if (subUrl != null && subUrl.startsWith(ValdelixSettings.getEnvironment().getURL() + "/")) {
					// On this path, loading the page waits for the response handler, which loads
					// __url in every outcome.
					ValdelixHttpClient.getValdelixHttpClientInstance(
							ValdelixConstsForSDK.SdkType.SDK_RECOMMEND).post(subUrl,
							nameValuePair, handler);
				} else {
					view.loadUrl(__url);
				}

				LogUtils.debug("### webview client: ext-app/send open URL : " + sendUrl);
			} else {
				// indexOf > 0 requires the marker to come after the first character. The cache
				// reset happens first; then the path, decoded as UTF-8, is loaded as a new URL. If
				// decoding throws, execution falls through to the handling below.
				if (url.indexOf("#changeDest") > 0) {
					changeDest();
					// #changeDest を除去して WebView を起動する。
					String changeDestUrl = "";
					try {
						changeDestUrl = URLDecoder.decode(uriPath, "utf-8");
						LogUtils.debug("### webview client: changeDest open URL : " + changeDestUrl);
						view.loadUrl(changeDestUrl);
						return true;
					} catch (UnsupportedEncodingException unsupportedEncodingException) {
					}
				}
				// "movie" hands the raw query to the video activity, passing the container's
				// second listener when a container exists.
				if ("movie".equals(uriPath) && uriQuery != null) {
					setProgressBarInvisible();
					// 関連広告（動画広告）でタップされた時
					RecommendNetwork.openVideoActivty(_activity, uriQuery, _container != null ? _container.getwebViewListener2() : null);
				} else {
					// Without a query this branch skips straight to opening the decoded path as a
					// store link.
					if (uriQuery != null) {
						setProgressBarInvisible();
						String[] params = uriQuery.split("&");
						// ##### NON_LINT #####
						String
							adIdFrom = null,
							defaultPackage = null,
							launchClass = null,
							categoryId = null,
							adType = null,
							conutryCode = null;

						boolean
							installed = false;

						int index = 0;
						for (String param : params) {

							// 対象のアプリリストデフォルトパッケージと、起動クラスを取得する。
							index = param.indexOf("default_package");
							if (index >= 0) {
								index += 16;
								defaultPackage = param.substring(index);
								// A link never starts one of this app's own activities: it goes to the store instead.
								if (Utils.isInstalledAppli(defaultPackage) && !defaultPackage.equals(_activity.getPackageName())) {
									installed = true;
								}
							}

							// インストールされていなかった場合に使用する ad_id_from を取得する
							index = param.indexOf("ad_id_from");
							if (index >= 0) {
								index += 11;
								adIdFrom = param.substring(index);
							}
							index = param.indexOf("country_code");
							if (index >= 0) {
								index += 13;
								conutryCode = param.substring(index);
							}
							index = param.indexOf("category_id");
							if (index >= 0) {
								index += 12;
								categoryId = param.substring(index);
							}
							index = param.indexOf("ad_type");
							if (index >= 0) {
								index += 8;
								adType = param.substring(index);
							}

							// 起動クラスを取得する。
							index = param.indexOf("launch_class");
							if (index >= 0) {
								index += 13;
								launchClass = param.substring(index);
							}
						}

						// 対象のアプリがインストールされていない場合はストアに移動する。
						if (TextUtils.isEmpty(defaultPackage) || TextUtils.isEmpty(launchClass) || !installed) {
							// ad_id_from とカテゴリIDがあるときは広告IDを書き込む。
							try {
								// The ad id is written only when the link carried both ad_id_from
								// and category_id; any failure is only logged, so the store link
								// below still opens.
								if (!TextUtils.isEmpty(adIdFrom) && !TextUtils.isEmpty(categoryId)) {
									Adid adid = new Adid(ValdelixConstsForSDK.SdkType.SDK_RECOMMEND);
									adid.writeAdId(adIdFrom, conutryCode, categoryId, adType);
								}
							} catch (Exception e) {
								LogUtils.printStackTrace(e);
							}
						}
						// 対象のアプリがインストールされている場合は、アプリ起動し、ADViewを閉じる
						else {
							try {
								LogUtils.debug("### webview client: インストール済なので起動します : " + launchClass);
								// ACTION_MAIN is aimed at the named class of the installed
								// package, and NEW_TASK starts it in its own task. Every outcome
								// here returns true, so a failed launch never falls through to the
								// store link.
								Intent intent = new Intent(Intent.ACTION_MAIN);
								intent.setClassName(defaultPackage, launchClass);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								_activity.startActivity(intent);

								if (view instanceof ValdelixAdViewScreen) {
									// アプリ起動したらActivityを終了する
									((ValdelixAdViewScreen) view).close();
								} else if (view instanceof ValdelixAdViewCore) {
									// アプリ起動したらOverlayと終了する
									((ValdelixAdViewCore) view).close();
								}
								setProgressBarInvisible();
								return true;
							} catch (ActivityNotFoundException e) {
								// Class not found は通常発生しないが、ログだけ出力する
								LogUtils.printStackTrace(e);
								return true;
							} catch (Exception e) {
								LogUtils.printStackTrace(e);
								return true;
							}
						}
					}
					// Reached when nothing was launched. The path, URL-decoded as UTF-8, becomes
					// the ACTION_VIEW target, and the ad view closes once the activity starts; any
					// exception is only logged.
					try {
						LogUtils.debug("### webview client: ストアに移動します" + uriPath);
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(URLDecoder.decode(uriPath,
								"utf-8")));
						_activity.startActivity(intent);
						if (view instanceof ValdelixAdViewScreen) {
							// Activityを終了する
							((ValdelixAdViewScreen) view).close();
						} else if (view instanceof ValdelixAdViewCore) {
							// Overlayと終了する
							((ValdelixAdViewCore) view).close();
						}
					} catch (Exception e) {
						LogUtils.printStackTrace(e);
					}
				}
			}
			// Every ext-app link is consumed here, so the WebView never tries to load the custom
			// scheme itself.
			return true;
		}
		return false;

	}

	@TargetApi(Build.VERSION_CODES.N)
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
		// From API 24 the WebView calls this overload; it forwards the request URL as a string so
		// that both overloads share one path.
		return shouldOverrideUrlLoading(view, request.getUrl().toString());
	}

	/**
	 * Calls clearAllData and removeJsonCache on the own ad view, then asks RecommendNetwork to
	 * rebuild the native ad data cache. Its handler ignores both success and failure.
	 */
	private void changeDest() {
		// #changeDest が付与された URL が呼び出された場合の処理。
		LogUtils.debug("### webview client: change country_code");
		// 全データをクリアして country_code 変更
		ValdelixAdViewOwn.clearAllData();
		ValdelixAdViewOwn.removeJsonCache();
		RecommendNetwork.makeNativeAdDataCache(new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(Object response) {
			}

			@Override
			public void onFailure(Throwable e) {
			}
		});

	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		// Each load starts without the error of an earlier one.
		mIsFailure = false;
		// An ad view is marked not loaded and shows its spinner; the spinner call is posted to the
		// UI thread through the activity.
		if (view instanceof ValdelixAdViewCore) {
			final ValdelixAdViewCore adview = (ValdelixAdViewCore) view;
			adview.setLoadComplete(false);
			_activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					adview.setProgressBarVisible();
				}
			});
		}
		// initprogressbar returns at once when a spinner already exists, so only the first start
		// after setIsActivityView builds one.
		if(isActivity) {
			initprogressbar();
		}
		LogUtils.debug("# onPageStarted: " + url);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);

		setProgressBarInvisible();

		// A recorded main-frame error takes priority: the listener gets OnFailedOpen with the
		// saved description, an ad view closes without its own callbacks, and the early return
		// skips OnOpened and OnLoaded.
		if (mIsFailure) {
			// 何らかのエラーが発生しているときには、エラー処理を行う。
			LogUtils.debug("### webview client: onPageFinished: エラーページ処理をします: " + url);
			callBackOnFailedOpen(new ValdelixException(mErrorDescription));
			LogUtils.debug("### onPageFinished: View を閉じます");
			if (view instanceof ValdelixAdViewCore) {
				((ValdelixAdViewCore) view).closeWithoutCallback();
			}
			return;
		}else if(!url.startsWith("valdelix:")) {
			if(_container != null && _container.getwebViewListener2() != null) {
				if(!_container.isCanceled()) {
					callBackOnOpened();
				}
			} else {
				callBackOnOpened();
			}
		}

		if (view instanceof ValdelixAdViewCore) {
			final ValdelixAdViewCore adview = (ValdelixAdViewCore) view;
			// Load state, visibility and z-order are updated on the UI thread through the
			// activity.
			_activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					adview.setLoadComplete(true);
					adview.setNowVisibility();
					adview.setProgressBarInvisible();
					// 全画面広告は、他に前面の全画面広告がない場合のみ前面に出す。
					// Interstitial は常に前面に出し、Screen より優先される。
					if (adview instanceof ValdelixAdViewInterstitial) {
						adview.bringAdViewToFront();
					} else if (adview.isFullScreen()) {
						// For example, a Screen view that finishes while an Interstitial
						// full-screen view is in the stack sets this flag and stays behind. The
						// flag is also set when any full-screen view in the stack is focused.
						boolean isTypeIShowing = false;
						for (ValdelixAdViewCore other : ValdelixAdViewUtils
								.getAllAdViewStack()) {
							// full screen のみ比較する
							if (other.isFullScreen()) {
								if (other.isFocused() ||
										(adview instanceof ValdelixAdViewScreen && other instanceof ValdelixAdViewInterstitial)) {
									isTypeIShowing = true;
									break;
								}
							}
						}
						if (!isTypeIShowing) {
							adview.bringAdViewToFront();
						}
					}
					// OnLoaded fires only when a second listener is registered and not canceled,
					// unlike OnOpened, which also fires without one.
					if(_container != null && _container.getwebViewListener2() != null) {
						if(!_container.isCanceled()) {
							callBackOnLoaded();
						}
					}
				}
			});
		}
		LogUtils.debug("### webview client: onPageFinished: " + url);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		// This older overload receives no request to check the frame with, so every error it
		// reports marks the load as failed.
		super.onReceivedError(view, errorCode, description, failingUrl);
		// プログレスバーを非表示にしてエラー内容を記録する
		setProgressBarInvisible();
		mIsFailure = true;
		mErrorCode = errorCode;
		mErrorDescription = description;
		LogUtils.debug("### webview client: onReceivedError: " + description);
	}

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
		// The default implementation of this overload passes main-frame errors on to the older
		// overload, so the same error may be recorded twice with matching values.
		super.onReceivedError(view, request, error);
		if(!request.isForMainFrame()) {
			// フレーム画像等のリソース取得エラーはerror格納しない
			return;
		}
		// プログレスバーを非表示にしてエラー内容を記録する
		setProgressBarInvisible();
		mIsFailure = true;
		mErrorCode = error.getErrorCode();
		mErrorDescription = (String) error.getDescription();
		LogUtils.debug("### webview client: onReceivedError: " + mErrorDescription);
	}

	private void setProgressBar(ProgressBar progressbar){
		// Only the first spinner is kept; later calls are ignored.
		if(pbar != null){
			return;
		}

		pbar = progressbar;
	}

	public void setProgressBarVisible() {
		LogUtils.debug("### webview client: setProgressBarVisible");
		setProgressBarVisibility(View.VISIBLE);
	}

	public void setProgressBarInvisible() {
		LogUtils.debug("### webview client: setProgressBarInvisible");
		setProgressBarVisibility(View.INVISIBLE);
	}

	/**
	 * The show and hide helpers do nothing until a spinner exists, so views without one are
	 * unaffected.
	 */
	private void setProgressBarVisibility(int visibility) {
		if (pbar == null) {
			return;
		}
		pbar.setVisibility(visibility);
	}

	/**
	 * Must be called before a page starts for onPageStarted to add the activity spinner.
	 */
	public void setIsActivityView() {
		isActivity = true;
	}

	private void initprogressbar() {
		if(pbar != null) {
			return;
		}

		// The spinner goes into a full-size RelativeLayout added to the activity's content root.
		// With no content view, nothing is created and pbar stays null, so the next page start
		// tries again.
		ViewGroup parent = _activity
				.findViewById(android.R.id.content);
		if(parent == null) return;

		RelativeLayout relativeLayout = new RelativeLayout(_activity);
		parent.addView(relativeLayout, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));



		ProgressBar p = new ProgressBar(_activity, null, android.R.attr.progressBarStyle);
		p.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));


		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		// CENTER_IN_PARENT centers the spinner, and bringToFront keeps it above its siblings in
		// the layout.
		param.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);

		relativeLayout.addView(p,param);

		p.bringToFront();

		// Registering through setProgressBar makes this spinner the one the show and hide helpers
		// drive, and the pbar check at the top stops a second one from being added.
		setProgressBar(p);
		setProgressBarVisible();
	}

}
