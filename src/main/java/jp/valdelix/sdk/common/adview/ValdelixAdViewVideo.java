/*
 * Plays a video ad full-screen inside the host activity's content view, with an overlay of
 * downloaded control icons, a countdown and a web end page loaded after playback. The constructor
 * parses the query string into URL fields and a shared parameter map, then prepare() builds the
 * view tree, starts asynchronous icon downloads, wires the media-player listeners and starts
 * loading the movie from cache or network. Play, completion and download taps each post a copy of
 * the parameter map with a different status value to the analysis URL, all through one shared JSON
 * handler. close() fires the container callbacks and then destroy() releases the player, timer,
 * receiver and view tree; both are guarded so that later calls do nothing.
 */
package jp.valdelix.sdk.common.adview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Size;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowMetrics;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jp.valdelix.sdk.common.ValdelixApiUrl;
import jp.valdelix.sdk.common.ValdelixClickId;
import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ValdelixWebViewActivity;
import jp.valdelix.sdk.common.ValdelixWebViewClient;
import jp.valdelix.sdk.common.network.ValdelixHttpClient;
import jp.valdelix.sdk.common.network.ValdelixHttpJsonResponseHandler;
import jp.valdelix.sdk.common.util.Adid;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.StorageFileManager;
import jp.valdelix.sdk.common.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 動画広告のためのクラス
 *
 */
public class ValdelixAdViewVideo extends VideoView {

	/**
	 * May be null; every callBack method checks it before calling, so the view also works without
	 * listeners.
	 */
	protected ValdelixListenerContainer _container = null;
	protected ValdelixConstsForSDK.SdkType _sdkType =  null;
	protected Activity _activity;
	/**
	 * When true, the poster is skipped and playback starts 200 ms after the player reports it is
	 * prepared.
	 */
	protected boolean _autoPlay = false;
	/**
	 * Raw '&'-separated string; it is read only once, by parseQuery() in the constructor.
	 */
	private String _query;

	// 動画関連URL
	private String movie_url = null;
	/**
	 * Used only when it is longer than one character and autoplay is off.
	 */
	private String poster_url_rect = null;
	/**
	 * parseQuery() appends is_sdk=1 and some ad ids to it; goToStore() loads it only for an http
	 * or https scheme.
	 */
	private String store_url = null;
	// ＡＮ－０４用
	private String ad_id_to = null;
	/**
	 * Both ad ids must be non-null for the end page URL to be built; ad_id_from is also written to
	 * the Adid record before going to the store.
	 */
	private String ad_id_from = null;
	// 動画音声フラグ（"1"：あり）
	private String movie_voice_flg = null;
	// 支援するアプリ名
	private String appli_id_to = null;
	//広告タイプ
	private String ad_type = null;
	// Adid保存用
	private String country_code = null;
	/**
	 * Like country_code, it is read only when downloadNow() writes the Adid record on the store
	 * path.
	 */
	private String category_id = null;

	/**
	 * Made once per instance in parseQuery(); it travels in every analysis post through parameters
	 * and is registered with ValdelixClickId when a post succeeds.
	 */
	private String click_id = null;
	// デフォルトパッケージ
	private String package_name = null;

	/**
	 * Created and registered only when movie_voice_flg is "1"; destroy() unregisters it when it is
	 * non-null.
	 */
	private BroadcastReceiver audioBecomingNoisy = null;
	/**
	 * Gates OnSoundUseFinished so it is only reported after OnSoundUseStarted was reported.
	 */
	private boolean hasCalledOnSoundUseStarted = false;
	/**
	 * Keeps OnMovieFinished to one call, whether completion or a late error reports the end; a new
	 * OnSoundUseStarted clears it.
	 */
	private boolean hasCalledOnMovieFinished = false;
	/**
	 * Set by the handler on any successful response; while true, play() posts no status 1, and
	 * repeat() clears it to post again.
	 */
	private boolean hasSentAN4Status1 = false;
	/**
	 * Becomes true in onPrepared; a play icon that arrives after that is left visible unless the
	 * movie is playing.
	 */
	private boolean isPrepared = false;

	/**
	 * Filled by parseQuery() and copied for each post, so the added status key never stays in it.
	 * It is empty when the query was null or after destroy(), and the end-page code closes on an
	 * empty map.
	 */
	private final HashMap<String, String> parameters = new HashMap<>();

	/**
	 * Shared by every status post, so success from any status marks hasSentAN4Status1 and
	 * registers the click id.
	 */
	private final ValdelixHttpJsonResponseHandler AN4JsonHandler = new ValdelixHttpJsonResponseHandler() {
		@Override
		protected void onSuccess(JSONObject response) {
			try {
				// The code is compared as a string; a missing key makes getString throw
				// JSONException, which the catch below logs.
				if ("100000000".equals(response.getString("error_code"))) {
					hasSentAN4Status1 = true;
					LogUtils.debug("########## Success : AN-4 Success. ##########");
					// クリックIDを保存する
					ValdelixClickId.registItem(
							click_id,   // クリックID
							appli_id_to,  // 支援するアプリ名
							package_name // DefaultPackage
					);
				} else {
					LogUtils.debug("########## Error 1 : AN-4 Error. ##########");
				}
				// Indents by 4 spaces; it can also throw JSONException, caught below.
				LogUtils.debug(response.toString(4));
			} catch (JSONException e) {
				LogUtils.debug("########## Error 2 : AN-4 Error. ##########");
				LogUtils.printStackTrace(e);
			}
		}
		@Override
		protected void onFailure(Throwable e, JSONObject errorResponse) {
			LogUtils.debug("########## Error 3 : AN-4 Error. ##########");
			// The stack trace is only logged when an error body came back.
			if (errorResponse != null) {
				LogUtils.debug(errorResponse.toString());
				LogUtils.printStackTrace(e);
			}
		}
	};

	/**
	 * Overlay holding the progress bar, icons and time bar; the timer hides it during playback
	 * about 3 seconds after the last touch.
	 */
	private RelativeLayout UILayout = null;
	private ImageView ivPoster = null;
	private ImageView ivPlay = null;
	private ImageView ivStop = null;
	private ImageView ivBack = null;
	private ImageView ivDl = null;
	private ImageView ivSound = null;
	private ProgressBar pBar = null;
	private TextView tvTime = null;
	private TextView tvError = null;
	/**
	 * Scaled height of the back icon, 0 until that icon arrives; the sound and time bar uses it as
	 * its height so both line up at the top.
	 */
	private int topHeight = 0;
	/**
	 * Time of the last ACTION_DOWN in milliseconds, compared by the timer against a 2900 ms idle
	 * limit.
	 */
	private long lastTouch = 0;

	/**
	 * Holds the end page; built in prepare() but only attached to the parent when the movie
	 * completes.
	 */
	private ValdelixAdViewCore webView = null;
	/**
	 * One worker thread drives the one-second countdown tick; destroy() shuts it down.
	 */
	private final ScheduledExecutorService scheduler  = Executors.newScheduledThreadPool(1);

	/**
	 * コンストラクタ（このクラスのインスタンス生成と一緒に、内部的な初期化も済む）
	 */
	public ValdelixAdViewVideo(Activity activity, ValdelixListenerContainer container, ValdelixConstsForSDK.SdkType sdkType, String query, boolean autoPlay) {
		super(activity);
		_activity = activity;
		_container = container;
		_sdkType = sdkType;
		_query = query;
		_autoPlay = autoPlay;

		// parseQuery() must run first because prepare() reads movie_url, poster_url_rect and
		// movie_voice_flg; prepare() needs movie_url, so the query must carry it.
		parseQuery();
		prepare();
	}

	private void setUILayoutVisible() {
		setVisibility(UILayout, VISIBLE);
	}

	private void setUILayoutInvisible() {
		setVisibility(UILayout, INVISIBLE);
	}

	private void setPosterImageInvisible() {
		setVisibility(ivPoster, INVISIBLE);
	}

	private void setPlayButtonVisible() {
		setVisibility(ivPlay, VISIBLE);
	}

	private void setPlayButtonInvisible() {
		setVisibility(ivPlay, INVISIBLE);
	}

	private void setStopButtonVisible() {
		setVisibility(ivStop, VISIBLE);
	}

	private void setStopButtonInvisible() {
		setVisibility(ivStop, INVISIBLE);
	}

	private void setProgressBarVisible() {
		setVisibility(pBar, VISIBLE);
	}

	private void setProgressBarInvisible() {
		setVisibility(pBar, INVISIBLE);
	}

	private void setWebViewVisible() {
		setVisibility(webView, VISIBLE);
	}

	private void setWebViewInvisible() {
		setVisibility(webView, INVISIBLE);
	}

	private void setErrorMessageVisible() {
		setVisibility(tvError, VISIBLE);
	}

	private void setErrorMessageInvisible() {
		setVisibility(tvError, INVISIBLE);
	}

	/**
	 * Tolerates null because the icons are created asynchronously and may not exist yet;
	 * bringToFront() raises the view to the top of its parent on every call, shown or hidden.
	 */
	private void setVisibility(View view, int visibility) {
		if (view == null) {
			return;
		}

		view.setVisibility(visibility);
		view.bringToFront();
	}

	/**
	 * もしコンテナが設定されていたら OnOpen() を呼ぶ
	 *
	 */
	protected void callBackOnOpened()
	{
		if(_container != null)
		{
			LogUtils.debug("### ValdelixAdViewVideo: call OnOpened()");
			_container.OnOpened();
		}
	}

	/**
	 * もしコンテナが設定されていたら OnClosed() を呼ぶ
	 *
	 */
	protected void callBackOnClosed()
	{
		if(_container != null)
		{
			LogUtils.debug("### ValdelixAdViewVideo: call OnClosed()");
			_container.OnClosed();
		}
	}

	/**
	 * もしコンテナが設定されていたら OnLoaded() を呼ぶ
	 *
	 */
	protected void callBackOnLoaded()
	{
		if(_container != null){
			LogUtils.debug("### ValdelixAdViewVideo: call OnLoaded()");
			_container.OnLoaded();
		}
	}

	/**
	 * もしコンテナが設定されていたら OnSoundUseStarted() を呼ぶ
	 *
	 */
	protected void callBackOnSoundUseStarted()
	{
		if(_container != null)
		{
			LogUtils.debug("### ValdelixAdViewVideo: call OnSoundUseStarted()");
			_container.OnSoundUseStarted();
			// Both flags change here, so a later close() reports OnSoundUseFinished and the movie
			// may report OnMovieFinished again.
			hasCalledOnSoundUseStarted = true;
			hasCalledOnMovieFinished = false;
		}
	}

	/**
	 * もしコンテナが設定されていたら OnSoundUseFinished() を呼ぶ
	 *
	 */
	protected void callBackOnSoundUseFinished()
	{
		if(_container != null && hasCalledOnSoundUseStarted == true)
		{
			LogUtils.debug("### ValdelixAdViewVideo: call OnSoundUseFinished()");
			_container.OnSoundUseFinished();
		}
	}

	/**
	 * もしコンテナが設定されていたら OnMovieFinished() を呼ぶ
	 *
	 */
	protected void callBackOnMovieFinished()
	{
		if(_container != null && hasCalledOnMovieFinished == false)
		{
			LogUtils.debug("### ValdelixAdViewVideo: call OnMovieFinished()");
			_container.OnMovieFinished();
			hasCalledOnMovieFinished  = true;
		}
	}

	/**
	 * 動画再生前の準備をする<br>
	 * （画面の表示にかかわるレイアウトの設定や、イベントリスナの登録等）
	 */
	public void prepare()
	{
		LogUtils.debug("### ValdelixAdViewVideo: prepare() start");

		// コンテナレイアウトのビュー
		ViewGroup root = _activity.findViewById(android.R.id.content);
		// LayoutParams の設定
		RelativeLayout parent = new RelativeLayout(_activity);
		parent.setBackgroundColor(Color.argb(255, 0, 0, 0));
		// A black full-screen container over the activity content; destroy() removes this
		// container, taking every child with it.
		root.addView(parent, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		parent.setVisibility(View.VISIBLE);
		// Touches anywhere on the black area reach this view's onTouchEvent, so they bring the
		// overlay back too.
		parent.setOnTouchListener((v, event) -> onTouchEvent(event));

		// 動画再生ビューをコンテナ中央に配置
		RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		layoutParam.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		parent.addView(this, layoutParam);

		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
		// Falls back to requesting focus through touch mode when a plain request is refused.
		if (!this.requestFocus()) {
			this.requestFocusFromTouch();
		}

		int width;
		// On API 30 and up the width is the window bounds minus navigation bar and cutout insets;
		// older versions use the display metrics width.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			WindowMetrics wm = _activity.getWindowManager().getCurrentWindowMetrics();
			Insets insets = wm.getWindowInsets().getInsetsIgnoringVisibility(
					WindowInsets.Type.navigationBars() | WindowInsets.Type.displayCutout());
			int insetsWidth = insets.right + insets.left;
			int insetsHeight = insets.top + insets.bottom;
			Rect bounds = wm.getBounds();
			Size size = new Size(bounds.width() - insetsWidth, bounds.height() - insetsHeight);
			width = size.getWidth();
		} else {
			DisplayMetrics metrics = new DisplayMetrics();
			_activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			width = metrics.widthPixels;
		}

		// Icons are sized for a 480 px wide screen; a width of 1080 gives 2.25, so a 64 px bitmap
		// becomes 144 px wide.
		final float scaled = width / 480.0f;

		UILayout = new RelativeLayout(_activity);
		UILayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// Shown from here until onPrepared hides it.
		pBar = new ProgressBar(_activity,  null,  android.R.attr.progressBarStyleLargeInverse);
		pBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,  ViewGroup.LayoutParams.WRAP_CONTENT));

		RelativeLayout.LayoutParams plp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,  ViewGroup.LayoutParams.WRAP_CONTENT);
		plp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		UILayout.addView(pBar, plp);

		tvError = new TextView(_activity);
		tvError.setText(ValdelixAdViewOwn.VIDEO_AD_UI_ERROR_TEXT);
		tvError.setTextColor(Color.LTGRAY);
		tvError.setBackgroundColor(Color.argb(170, 0, 0, 0));
		tvError.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		tvError.setGravity(Gravity.CENTER);
		tvError.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
		// Tapping the error text closes the whole ad.
		tvError.setOnClickListener(v -> close());
		// Hidden now and attached to parent later, once the poster step has finished either way.
		setErrorMessageInvisible();

		setProgressBarVisible();

		// Webビューの設定
		// Webビューの作成
		webView = ValdelixWebViewActivity.createWebView(_activity, _sdkType, _container);

		// 設定
		WebViewClientForAdViewVideo webViewClient = new WebViewClientForAdViewVideo(_activity, _container, this);
		webView.setWebViewClient(webViewClient);

		WebSettings webSettings = webView.getSettings();
		webSettings.setDatabaseEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		webSettings.setAllowFileAccess(true);

		// The poster needs a URL longer than one character and is skipped with autoplay. In this
		// branch, UILayout and tvError are attached once the poster file arrives, stacked above
		// the poster in that order, or without it when it fails.
		if (poster_url_rect != null && poster_url_rect.length() > 1 && !_autoPlay) {
			// The file name is the part after the last slash, so ".../img/p.png" is stored as
			// "res/p.png".
			String filename = poster_url_rect.substring(poster_url_rect.lastIndexOf("/") + 1);
			StorageFileManager.getFile(poster_url_rect, "res/" + filename, new StorageFileManager.StorageManagerHandler() {
				@Override
				public void onFinished(String url, String path) {
					ivPoster = new ImageView(_activity);
					ivPoster.setImageBitmap(BitmapFactory.decodeFile(path));
					_activity.runOnUiThread(() -> {
						// Reuses the video's centered, full-size params, so the poster covers the
						// video area until play() hides it.
						parent.addView(ivPoster, layoutParam);
						parent.addView(UILayout);
						parent.addView(tvError);
					});
				}

				@Override
				public void onFailed(String url, Exception e) {
					LogUtils.printStackTrace(e);
					_activity.runOnUiThread(() -> {
						parent.addView(UILayout);
						parent.addView(tvError);
					});
				}
			});
		} else {
			_activity.runOnUiThread(() -> {
				parent.addView(UILayout);
				parent.addView(tvError);
			});
		}

		// A failed download of the play, stop, back or download icon closes the ad; a failed sound
		// icon is only logged.
		StorageFileManager.getFile(ValdelixAdViewOwn.get_VIDEO_AD_UI_URL_PREFIX() + "media_player/play.png",
				"media_player/play.png", new StorageFileManager.StorageManagerHandler() {
			@Override
			public void onFinished(String url, String path) {
				ivPlay = new ImageView(_activity);
				Bitmap bm = BitmapFactory.decodeFile(path);
				ivPlay.setImageBitmap(bm);

				// Each side is the bitmap size times scaled, cut to an int; a 100x100 bitmap at
				// 2.25 becomes 225x225.
				RelativeLayout.LayoutParams pp = new RelativeLayout.LayoutParams((int)(bm.getWidth() * scaled), (int)(bm.getHeight() * scaled));
				pp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				ivPlay.setLayoutParams(pp);
				ivPlay.setOnClickListener(v -> ValdelixAdViewVideo.this.play());
				// The play button stays hidden until onPrepared shows it, so a tap cannot start
				// playback before the movie is ready. An icon that comes later shows at once
				// unless the movie is playing.
				if (!isPrepared || isPlaying()) {
					setPlayButtonInvisible();
				}
				// UILayout was created synchronously in prepare(), so it exists by the time any
				// icon arrives.
				_activity.runOnUiThread(() -> UILayout.addView(ivPlay));
			}

			@Override
			public void onFailed(String url, Exception e) {
				LogUtils.printStackTrace(e);
				ValdelixAdViewVideo.this.close();
			}
		});

		StorageFileManager.getFile(ValdelixAdViewOwn.get_VIDEO_AD_UI_URL_PREFIX() + "media_player/stop.png",
				"media_player/stop.png", new StorageFileManager.StorageManagerHandler() {
			@Override
			public void onFinished(String url, String path) {
				ivStop = new ImageView(_activity);
				Bitmap bm = BitmapFactory.decodeFile(path);
				ivStop.setImageBitmap(bm);

				RelativeLayout.LayoutParams pp = new RelativeLayout.LayoutParams((int)(bm.getWidth() * scaled), (int)(bm.getHeight() * scaled));
				pp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				ivStop.setLayoutParams(pp);
				ivStop.setOnClickListener(v -> ValdelixAdViewVideo.this.stop());
				// The stop icon stays hidden until play() shows it.
				setStopButtonInvisible();
				_activity.runOnUiThread(() -> UILayout.addView(ivStop));
			}

			@Override
			public void onFailed(String url, Exception e) {
				LogUtils.printStackTrace(e);
				ValdelixAdViewVideo.this.close();
			}
		});

		StorageFileManager.getFile(ValdelixAdViewOwn.get_VIDEO_AD_UI_URL_PREFIX() + ValdelixAdViewOwn.VIDEO_AD_UI_URL_BACK,
				ValdelixAdViewOwn.VIDEO_AD_UI_URL_BACK, new StorageFileManager.StorageManagerHandler() {
					@Override
					public void onFinished(String url, String path) {
						ivBack = new ImageView(_activity);
						Bitmap bm = BitmapFactory.decodeFile(path);
						ivBack.setImageBitmap(bm);

						// Written here and read by the sound bar; whichever icon arrives first
						// decides whether the bar gets this height.
						topHeight = (int)(bm.getHeight() * scaled);
						RelativeLayout.LayoutParams pp = new RelativeLayout.LayoutParams((int)(bm.getWidth() * scaled), topHeight);
						pp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
						pp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
						ivBack.setLayoutParams(pp);
						ivBack.setOnClickListener(v -> ValdelixAdViewVideo.this.close());
						_activity.runOnUiThread(() -> UILayout.addView(ivBack));
					}

					@Override
					public void onFailed(String url, Exception e) {
						LogUtils.printStackTrace(e);
						ValdelixAdViewVideo.this.close();
					}
				});

		StorageFileManager.getFile(ValdelixAdViewOwn.get_VIDEO_AD_UI_URL_PREFIX() + ValdelixAdViewOwn.VIDEO_AD_UI_URL_DL,
				ValdelixAdViewOwn.VIDEO_AD_UI_URL_DL, new StorageFileManager.StorageManagerHandler() {
					@Override
					public void onFinished(String url, String path) {
						ivDl = new ImageView(_activity);
						Bitmap bm = BitmapFactory.decodeFile(path);
						ivDl.setImageBitmap(bm);

						RelativeLayout.LayoutParams pp = new RelativeLayout.LayoutParams((int)(bm.getWidth() * scaled), (int)(bm.getHeight() * scaled));
						pp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
						pp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
						ivDl.setLayoutParams(pp);
						// false sends status 3, the status for a tap on this icon rather than on
						// the end page.
						ivDl.setOnClickListener(v -> ValdelixAdViewVideo.this.downloadNow(false));
						_activity.runOnUiThread(() -> UILayout.addView(ivDl));
					}

					@Override
					public void onFailed(String url, Exception e) {
						LogUtils.printStackTrace(e);
						ValdelixAdViewVideo.this.close();
					}
				});

		// 効果音を鳴らさないようにする
		this.setSoundEffectsEnabled(false);

		String filename;
		// Only the exact string "1" turns sound on; any other value, null included, plays muted.
		if ("1".equals(movie_voice_flg)) {
			// 音声が有効なら、このタイミングでコールバック
			callBackOnSoundUseStarted();
			// Pauses playback when the audio output is about to become noisy, such as when
			// headphones are unplugged.
			audioBecomingNoisy = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (ValdelixAdViewVideo.this.isPlaying()) {
						ValdelixAdViewVideo.this.stop();
					}
				}
			};
			_activity.registerReceiver(audioBecomingNoisy, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
			filename = "media_player/sound_on.png";
		} else {
			filename = "media_player/sound_off.png";
		}

		StorageFileManager.getFile(ValdelixAdViewOwn.get_VIDEO_AD_UI_URL_PREFIX() + filename, filename, new StorageFileManager.StorageManagerHandler() {
			@Override
			public void onFinished(String url, String path) {
				ivSound = new ImageView(_activity);
				Bitmap bm = BitmapFactory.decodeFile(path);
				ivSound.setImageBitmap(bm);
				ivSound.setLayoutParams(new RelativeLayout.LayoutParams(
						(int)(bm.getWidth() * scaled), (int)(bm.getHeight() * scaled)));

				LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
				// The gap between the sound icon and the countdown scales with the screen, 36 px
				// at a scale of 2.25.
				tp.leftMargin = (int)(16.0f * scaled);
				tp.topMargin = 0;
				tvTime = new TextView(_activity);
				tvTime.setLayoutParams(tp);
				// Placeholder until the first timer tick writes the real remaining time.
				tvTime.setText("-00:00");
				tvTime.setGravity(Gravity.CENTER_VERTICAL);
				tvTime.setTextColor(Color.LTGRAY);
				tvTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

				_activity.runOnUiThread(() -> {
					// Until the back icon has come, the bar takes the sound icon's own height.
					RelativeLayout.LayoutParams pp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, topHeight > 0 ? topHeight : ViewGroup.LayoutParams.WRAP_CONTENT);
					pp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
					pp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
					LinearLayout container = new LinearLayout(_activity);
					container.setOrientation(LinearLayout.HORIZONTAL);
					container.setLayoutParams(pp);
					container.setGravity(Gravity.CENTER_VERTICAL);
					container.addView(ivSound);
					container.addView(tvTime);

					UILayout.addView(container);
				});
			}

			@Override
			public void onFailed(String url, Exception e) {
				LogUtils.printStackTrace(e);
			}
		});

		setOnPreparedListener(mp -> {
			LogUtils.debug("### VideoView: onPrepared");
			// 再生準備が完了すると呼ばれる
			if ("1".equals(movie_voice_flg)) {
				// Volume follows the same flag as the sound icon, full for "1" and silent
				// otherwise.
				mp.setVolume(1.0f, 1.0f);
			} else {
				mp.setVolume(0.0f, 0.0f);
			}
			isPrepared = true;
			setProgressBarInvisible();
			setPlayButtonVisible();
			// OnOpened comes only once the media is ready, well after OnLoaded, which prepare()
			// reports before the source is even set.
			callBackOnOpened();
			if (_autoPlay) {
				// 少し遅らせて再生を開始する
				new Handler(Looper.getMainLooper()).postDelayed(() -> {
					LogUtils.debug("■■■■■■■■■■■■ play");
					play();
				}, 200);
			}
		});

		// Runs when playback reaches the end; the error listener repeats these same steps for a
		// nearly complete movie.
		setOnCompletionListener(mp -> {
			LogUtils.debug("### VideoView: onCompletion");

			// 通常の再生完了処理
			// 動画再生終了コールバック呼び出し
			callBackOnMovieFinished();

			// The copy keeps the status key out of the shared map.
			Map<String, String> params = new HashMap<>(ValdelixAdViewVideo.this.parameters);
			params.put("status", "2");
			ValdelixHttpClient hc = ValdelixHttpClient.getValdelixHttpClientInstance(ValdelixConstsForSDK.SdkType.SDK_RECOMMEND);
			hc.post(ValdelixApiUrl.URL.ANALYSIS_AN4_MOVIE_REGIST.getUrl(), params, AN4JsonHandler);

			LogUtils.debug("### 終了画面の表示");
			// The web view is attached only once; a repeat and a second completion reuse it.
			if (webView.getParent() == null) {
				parent.addView(webView);
				LogUtils.debug("### 終了画面を追加 parent.addView(webView)");
			}

			if (ValdelixAdViewVideo.this.parameters.size() == 0) {
				LogUtils.debug("### 必要なパラメタがないので終了1");
				close();
				return;
			}

			StringBuilder queryString = new StringBuilder();
			// Only these six keys go into the end page URL, and an empty or null value for any of
			// them closes the ad. For creative_id "c 1" and ad_location "top" the string becomes
			// "?creative_id=c+1&ad_location=top", in HashMap iteration order.
			for(String key : ValdelixAdViewVideo.this.parameters.keySet()){
				if(key.equals("creative_id") || key.equals("ad_location") ||
						key.equals("ad_model") || key.equals("impression_id") ||
						key.equals("install_flg") || key.equals("display_number")){

					if (TextUtils.isEmpty(ValdelixAdViewVideo.this.parameters.get(key))) {
						LogUtils.debug("### 必要なパラメタがないので終了2");
						close();
						return;
					}

					try {
						if (queryString.length() == 0) {
							queryString.append("?");
						} else {
							queryString.append("&");
						}
						queryString.append(key).append("=").append(URLEncoder.encode((ValdelixAdViewVideo.this.parameters.get(key)), "utf-8"));
					} catch (UnsupportedEncodingException e) {
						// nop
					}
				}
			}

			// By here all six keys were present and non-empty, so the string already starts with
			// "?" and "&" follows on correctly. The ad ids are appended without encoding.
			if (null != ad_id_to) {
				queryString.append("&ad_id_to=").append(ad_id_to);
			} else {
				LogUtils.debug("### 必要なパラメタがないので終了3");
				close();
				return;
			}

			if (null != ad_id_from) {
				queryString.append("&ad_id_from=").append(ad_id_from);
			} else {
				LogUtils.debug("### 必要なパラメタがないので終了4");
				close();
				return;
			}

			// The overlay is hidden so it does not cover the end page.
			setUILayoutInvisible();

			LogUtils.debug("### 終了ページをロード");
			webView.loadUrl(ValdelixApiUrl.URL.RECOMMEND_L16_APP_MOVIE_END.getUrl() + queryString);
			setWebViewVisible();
		});

		setOnErrorListener((mp, what, extra) -> {
			LogUtils.debug("### VideoView: onError");

			// Integer percent check: a 30000 ms movie stopped at 27500 ms gives 91 and counts as
			// finished, while 26000 ms gives 86 and shows the error text.
			int completedMaxBorderMax = 90;
			if (mp != null) {
				int totalTime = mp.getDuration();
				int currentTime = mp.getCurrentPosition();
				// 90%以上再生されていれば、エラーでも再生完了として扱う
				if ((totalTime > 0) && (currentTime > 0) && (((currentTime * 100) / totalTime) >= completedMaxBorderMax)) {
					// 動画再生終了コールバック呼び出し
					callBackOnMovieFinished();

					Map<String, String> params = new HashMap<>(ValdelixAdViewVideo.this.parameters);
					params.put("status", "2");
					ValdelixHttpClient hc = ValdelixHttpClient.getValdelixHttpClientInstance(ValdelixConstsForSDK.SdkType.SDK_RECOMMEND);
					hc.post(ValdelixApiUrl.URL.ANALYSIS_AN4_MOVIE_REGIST.getUrl(), params, AN4JsonHandler);

					LogUtils.debug("### 終了画面の表示");
					if (webView.getParent() == null) {
						parent.addView(webView);
						LogUtils.debug("### 終了画面を追加 parent.addView(webView)");
					}

					if (ValdelixAdViewVideo.this.parameters.size() == 0) {
						LogUtils.debug("### 必要なパラメタがないので終了1");
						close();
						return true;
					}

					StringBuilder queryString = new StringBuilder();
					for (String key : ValdelixAdViewVideo.this.parameters.keySet()) {
						if (key.equals("creative_id") || key.equals("ad_location") ||
								key.equals("ad_model") || key.equals("impression_id") ||
								key.equals("install_flg") || key.equals("display_number")) {

							if (TextUtils.isEmpty(ValdelixAdViewVideo.this.parameters.get(key))) {
								LogUtils.debug("### 必要なパラメタがないので終了2");
								close();
								return true;
							}

							try {
								if (queryString.length() == 0) {
									queryString.append("?");
								} else {
									queryString.append("&");
								}
								queryString.append(key).append("=").append(URLEncoder.encode((ValdelixAdViewVideo.this.parameters.get(key)), "utf-8"));
							} catch (UnsupportedEncodingException e) {
								// nop
							}
						}
					}

					if (null != ad_id_to) {
						queryString.append("&ad_id_to=").append(ad_id_to);
					} else {
						LogUtils.debug("### 必要なパラメタがないので終了3");
						close();
						return true;
					}

					if (null != ad_id_from) {
						queryString.append("&ad_id_from=").append(ad_id_from);
					} else {
						LogUtils.debug("### 必要なパラメタがないので終了4");
						close();
						return true;
					}

					setUILayoutInvisible();

					LogUtils.debug("### 終了ページをロード");
					webView.loadUrl(ValdelixApiUrl.URL.RECOMMEND_L16_APP_MOVIE_END.getUrl() + queryString);
					setWebViewVisible();
					// Returning true marks the error as handled, so the player does not also call
					// the completion listener.
					return true;
				}
			}

			// Playback that stopped below 90 percent, or with no player, shows the tappable error
			// text.
			showErrorMessage();
			return true;
		});

		callBackOnLoaded();

		LogUtils.debug("##################### VideoView: setVideo");
		String movie_file = "/movie" + movie_url.substring(movie_url.lastIndexOf("/"));
		LogUtils.debug("##################### movie_file : " + movie_file);
		// A cached file is played from the cache directory; otherwise the movie is streamed from
		// its URL.
		if (StorageFileManager.checkStorageFile(movie_file)) {
			// キャッシュ済みの動画ファイルがあればそれを再生する
			LogUtils.debug("##################### setVideoPath : " + StorageFileManager.getCacheDirPath() + movie_file);
			setVideoPath(StorageFileManager.getCacheDirPath() + movie_file);
		} else {
			setVideoURI(Uri.parse(movie_url));
		}

		// タイマー
		Runnable runnable = () -> {
			if (tvTime != null) {
				// Remaining time in whole seconds: a 95000 ms movie at 20000 ms gives 75, shown as
				// "-01:15".
				int time = (getDuration() - getCurrentPosition()) / 1000;
				tvTime.setText(String.format("-%02d:%02d", time / 60, time % 60));
			}

			// Hides the overlay only while playing and after 2900 ms without a touch, so a paused
			// movie keeps its controls.
			if (UILayout != null && UILayout.getVisibility() == VISIBLE && isPlaying()
					&& System.currentTimeMillis() - lastTouch > 2900) {
				setUILayoutInvisible();
			}
		};
		// The scheduler thread only posts the tick to the UI thread, since views are touched; the
		// first tick comes after one second.
		Runnable clock = () -> _activity.runOnUiThread(runnable);
		scheduler.scheduleAtFixedRate(clock, 1, 1, TimeUnit.SECONDS);
	}

	/**
	 * タッチでコントロールを再表示する（再生中は最後のタッチから約 3 秒で再び隠れる）
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only a finger going down restarts the idle clock, so a long drag does not keep the
		// overlay up.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			lastTouch = System.currentTimeMillis();
			setUILayoutVisible();
		}
		return super.onTouchEvent(event);
	}

	/**
	 * 動画を再生
	 */
	public void play()
	{
		// The stop icon is made visible inside the overlay, which is then hidden, so it only shows
		// after the next touch.
		super.start();
		setPosterImageInvisible();
		setPlayButtonInvisible();
		setStopButtonVisible();
		setUILayoutInvisible();

		// Status 1 is posted on each play until a post succeeds, so pausing and resuming posts
		// again while the server keeps failing.
		if (!hasSentAN4Status1) {
			Map<String, String> params = new HashMap<>(parameters);
			params.put("status", "1");
			ValdelixHttpClient hc = ValdelixHttpClient.getValdelixHttpClientInstance(ValdelixConstsForSDK.SdkType.SDK_RECOMMEND);
			hc.post(ValdelixApiUrl.URL.ANALYSIS_AN4_MOVIE_REGIST.getUrl(), params, AN4JsonHandler);
		}
	}

	/**
	 * 動画を一時停止
	 */

	public void stop()
	{
		// Pausing brings back the overlay with the play icon in place of the stop icon.
		super.pause();
		setStopButtonInvisible();
		setPlayButtonVisible();
		setUILayoutVisible();
	}

	/**
	 * 終了(ただしループ再生準備)
	 */
	public void stopEnd() {
		LogUtils.debug("### stopEnd ");
		// Both buttons are hidden and the movie is rewound to the start, so the overlay offers
		// only the back and download icons.
		super.pause();
		setStopButtonInvisible();
		setPlayButtonInvisible();
		setUILayoutVisible();
		super.seekTo(0);
	}

	/**
	 * リピート
	 */

	public void repeat() {
		// Hides the end page, clears the status 1 flag so play() posts again, then restarts from
		// the beginning.
		if (webView != null) {
			setWebViewInvisible();
		}
		hasSentAN4Status1 = false;
		super.seekTo(0);
		play();
	}

	/**
	 * WebView表示
	 */
	public void showWebView() {
		// Only logs; the completion and error paths make the web view visible themselves.
		LogUtils.debug("### showWebView ");
	}

	/**
	 *　ダウンロード
	 *
	 */
	private void downloadNow(boolean isFailedToPlay) {
		// AN-4
		Map<String, String> params = new HashMap<>(ValdelixAdViewVideo.this.parameters);
		// Status 4 comes from the end page's store command and status 3 from the download icon.
		params.put("status", isFailedToPlay ? "4" : "3");
		ValdelixHttpClient hc = ValdelixHttpClient.getValdelixHttpClientInstance(ValdelixConstsForSDK.SdkType.SDK_RECOMMEND);
		hc.post(ValdelixApiUrl.URL.ANALYSIS_AN4_MOVIE_REGIST.getUrl(), params, AN4JsonHandler);

		ValdelixAdViewOwn.OwnParseList parseList = ValdelixAdViewOwn.getOwnParseList(appli_id_to);
		// The app is opened only when its list entry has both a package and a launch class and
		// that package is installed; every other case goes to the store.
		if (!(parseList != null &&
			!TextUtils.isEmpty(parseList.getDefaultPackage())
				&& !TextUtils.isEmpty(parseList.getLaunchClass())
				&& Utils.isInstalledAppli(parseList.getDefaultPackage()))) {
			// クリックされた広告のadidを保存する
			Adid adid = new Adid(ValdelixConstsForSDK.SdkType.SDK_RECOMMEND);
			// The ad ids and category are saved before leaving for the store.
			adid.writeAdId(ad_id_from, country_code, category_id, ad_type);

			goToStore();
		} else {
			openApp(parseList.getDefaultPackage(), parseList.getLaunchClass());
		}
	}

	/**
	 *　アプリの起動
	 *
	 */
	private void openApp(String packageName, String launchClassName)
	{
		// close() is reached only after startActivity succeeds; if it throws, the ad stays open.
		try{
			LogUtils.debug("### video view: インストール済なので起動します : " + launchClassName);
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.setClassName(packageName, launchClassName);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			_activity .startActivity(i);
			// 終了処理
			ValdelixAdViewVideo.this.close();
		}
		catch(ActivityNotFoundException e){
			// アプリケーションが見つからなかった
			LogUtils.printStackTrace(e);
		}catch (Exception e) {
			// 予期せぬエラー
			LogUtils.printStackTrace(e);
		}
	}

	/**
	 *　ストアへ移動
	 *
	 */
	private void goToStore()
	{
		try{
			LogUtils.debug("### video view: ストアに移動します: " + store_url );
			setWebViewInvisible();
			// A null URL yields a null scheme, so nothing is loaded, yet close() below still runs.
			String scheme = (store_url != null) ? Uri.parse(store_url).getScheme() : null;
			if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
				// The store page loads into the end-page web view, and close() runs right after,
				// whether or not anything was loaded.
				webView.loadUrl(store_url);
			} else {
				LogUtils.debug("### video view: unsupported store URL: " + store_url);
			}
			// 終了処理
			ValdelixAdViewVideo.this.close();
		}
		catch(Exception e){
			LogUtils.printStackTrace(e);
		}
	}

	/**
	 * Hides the controls and shows the error text, whose tap listener closes the ad.
	 */
	private void showErrorMessage() {
		setUILayoutInvisible();
		setErrorMessageVisible();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (changed) {
			LogUtils.debug("### VideoView: onLayout changed");
		}
	}

	/**
	 * Makes close() one-shot, since several failing icon downloads may each call it.
	 */
	private boolean isClosing = false;

	/**
	 * 画面（動画再生ビュー）を閉じるための処理<br>
	 * このクラスの終了時は必ずこのメソッドを呼び出すようにする<br>
	 * （このメソッド内で destroy() メソッドを呼び出す）
	 *
	 */
	public void close()
	{
		LogUtils.debug("### close:" + isClosing);

		if (isClosing) {
			return;
		}
		isClosing = true;

		// 動画音声が有効の場合、終了タイミングでコールバック
		callBackOnSoundUseFinished();
		// OnSoundUseFinished, only if sound use was reported, comes before OnClosed.
		callBackOnClosed();

		destroy();
	}

	private boolean isDestroying = false;

	/**
	 * Can also be called directly, which skips the close callbacks; its own flag keeps the release
	 * steps to one run.
	 */
	public void destroy() {
		LogUtils.debug("### destroy:" + isDestroying);

		if (isDestroying) {
			return;
		}
		isDestroying = true;

		setProgressBarInvisible();

		// 動画再生ビューを終了させる
		stopPlayback();

		if (scheduler != null) {
			// Stops any further countdown ticks.
			scheduler.shutdown();
		}

		if (_activity != null) {
			if (audioBecomingNoisy != null) {
				_activity.unregisterReceiver(audioBecomingNoisy);
				LogUtils.debug("### unregisterReceiver");
			}
		}

		// Removing the black container from the content root takes this view, the overlay, the
		// poster and any attached web view with it.
		_activity.runOnUiThread(() -> {
			// 親を外す
			ViewGroup parent = (ViewGroup) ValdelixAdViewVideo.this.getParent();
			if (parent != null) {
				ViewGroup grandParent = (ViewGroup) parent.getParent();
				if (grandParent != null) {
					grandParent.removeView(parent);
				}
			}
		});

		if (parameters != null) {
			// Clearing the map makes any later end-page step close at once because the map is
			// empty.
			parameters.clear();
		}
	}

	/**
	 * クエリを解析
	 *
	 */
	private void parseQuery()
	{
		// With a null query nothing is parsed, parameters stays empty and movie_url stays null.
		if(_query != null){
			String[] params = _query.split("&");
			String impression_id = null;
			String ad_model = null;
			String ad_location = null;
			String creative_id = null;
			String display_number = null;
			String incentive_type = null;
			String install_flg = null;

			for(String param : params){
				LogUtils.debug("### webview client: param : " + param);

				int pos = param.indexOf("movie_url");
				if(pos >= 0){
					movie_url = param.substring(pos + 10);
					try {
						movie_url = URLDecoder.decode(movie_url, "utf-8");
						LogUtils.debug("movie_url = " + movie_url);

					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				// Unlike movie_url, this and every later value are kept exactly as they appear,
				// still URL-encoded.
				pos = param.indexOf("poster_url_rect");
				if(pos >= 0){
					poster_url_rect = param.substring(pos + 16);
				}
				pos = param.indexOf("store_url");
				if(pos >= 0){
					store_url = param.substring(pos + 10);
				}
				pos = param.indexOf("impression_id");
				if(pos >= 0){
					impression_id = param.substring(pos + 14);
				}
				pos = param.indexOf("ad_model");
				if(pos >= 0){
					ad_model = param.substring(pos + 9);
				}
				pos = param.indexOf("ad_type");
				if(pos >= 0){
					ad_type = param.substring(pos + 8);
				}
				pos = param.indexOf("ad_location");
				if(pos >= 0){
					ad_location = param.substring(pos + 12);
				}
				pos = param.indexOf("appli_id_to");
				if(pos >= 0){
					appli_id_to = param.substring(pos + 12);
				}
				pos = param.indexOf("creative_id");
				if(pos >= 0){
					creative_id = param.substring(pos + 12);
				}
				pos = param.indexOf("display_number");
				if(pos >= 0){
					display_number = param.substring(pos + 15);
				}
				pos = param.indexOf("incentive_type");
				if(pos >= 0){
					incentive_type = param.substring(pos + 15);
				}
				pos = param.indexOf("install_flg");
				if(pos >= 0){
					install_flg = param.substring(pos + 12);
				}
				pos = param.indexOf("ad_id_to");
				if(pos >= 0){
					ad_id_to = param.substring(pos + 9);
				}
				pos = param.indexOf("ad_id_from");
				if(pos >= 0){
					ad_id_from = param.substring(pos + 11);
				}
				pos = param.indexOf("movie_voice_flg");
				if(pos >= 0){
					movie_voice_flg = param.substring(pos + 16);
				}
				pos = param.indexOf("country_code");
				if(pos >= 0){
					country_code = param.substring(pos + 13);
				}
				pos = param.indexOf("category_id");
				if(pos >= 0){
					category_id = param.substring(pos + 12);
				}
				pos = param.indexOf("default_package");
				if(pos >= 0) {
					package_name = param.substring(pos + 16);
				}
			}
			if (!TextUtils.isEmpty(store_url)) {
				store_url += (store_url.indexOf("?") > 0 ? "&" : "?") + "is_sdk=1";

				if (!TextUtils.isEmpty(ad_id_to)) {
					store_url += "&ad_id_to=" + ad_id_to;
				}
				if (!TextUtils.isEmpty(ad_type)) {
					store_url += "&ad_type=" + ad_type;
				}
				if (!TextUtils.isEmpty(ad_model)) {
					store_url += "&ad_model=" + ad_model;
				}
			}

			// クリックID発行
			click_id = ValdelixClickId.newClickId();

			LogUtils.debug("### webview client: ext-app/movie URL : " + movie_url);
			// Null values are stored as well; the end-page checks treat a null or empty value for
			// the six URL keys as missing and close.
			parameters.put("system", "ad");
			parameters.put("impression_id", impression_id);
			parameters.put("ad_model", ad_model);
			parameters.put("ad_type", ad_type);
			parameters.put("ad_location", ad_location);
			parameters.put("appli_id_to", appli_id_to);
			parameters.put("creative_id", creative_id);
			parameters.put("display_number", display_number);
			parameters.put("incentive_type", incentive_type);
			parameters.put("install_flg", install_flg);
			parameters.put("click_id", click_id);
		}
	}

	/**
	 * Turns end-page links into video actions by their URL path; a weak reference is used so the
	 * client does not hold on to the video.
	 */
	private static class WebViewClientForAdViewVideo extends ValdelixWebViewClient {
		/**
		 * Set on a load error, so onPageFinished closes the web view instead of showing the page.
		 */
		private boolean mIsFailure = false;

		private final WeakReference<ValdelixAdViewVideo> video;
		/**
		 * コンストラクタ
		 * @param activity WebView を表示させる Activity
		 * @param container コンテナ
		 */
		public WebViewClientForAdViewVideo(Activity activity, ValdelixListenerContainer container, ValdelixAdViewVideo video) {
			super(activity, container);

			this.video = new WeakReference<>(video);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			URI urlInfo;
			try {
				urlInfo = new URI(url);
			} catch (URISyntaxException e) {
				LogUtils.printStackTrace(e);
				return false;
			}

			String path = urlInfo.getPath();
			// "/repeat" becomes "repeat"; a URI with no path, such as an opaque "mailto:x", makes
			// requireNonNull throw.
			String command = Objects.requireNonNull((path != null && path.startsWith("/")) ? path.substring(1) : path);
			switch (command) {
				case "movie":
				case "repeat":
					// "movie" and "repeat" both restart playback from the start.
					video.get().repeat();
					return true;

				case "store":
					video.get().downloadNow(true);
					return true;

				case "close":
					video.get().close();
					return true;

				default:
					// Any other path is left to the base client.
					return super.shouldOverrideUrlLoading(view, url);
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// This older callback treats every error as a failure of the page, rewinding the
			// video.
			video.get().stopEnd();

			mIsFailure = true;

			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			// Only the end page itself failing counts, not one of its images or other resources.
			if (request.isForMainFrame()) {
				video.get().stopEnd();

				mIsFailure = true;
			}

			super.onReceivedError(view, request, error);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// After a failure the web view closes itself without callback, leaving the video
			// rewound with its controls.
			if (mIsFailure) {
				LogUtils.debug("### onPageFinished: View を閉じます");
				if (view instanceof ValdelixAdViewCore) {
					((ValdelixAdViewCore) view).closeWithoutCallback();
				}
				return;
			}

			LogUtils.debug("### WebViewClientForAdViewVideo: call onPageFinished()");
			//　終了画面の表示
			video.get().showWebView();
			super.onPageFinished(view, url);
		}

		@Override
		protected void callBackOnFailedOpen(Throwable throwable) {
			LogUtils.debug("### WebViewClientForAdViewVideo: call OnFailedOpen()");
			// A failed open rewinds the video instead of doing anything else.
			video.get().stopEnd();
		}
	}
}
