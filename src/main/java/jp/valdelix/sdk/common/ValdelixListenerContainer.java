/*
 * Holds up to four optional listeners for one ad display and passes each event on to them. Each
 * view event goes first to the older ValdelixWebViewListener and then to ValdelixWebViewListener2
 * together with the container itself; sound and movie events go only to their own listener.
 * Containers are registered by requestCode in ValdelixCore so full-screen Activities can find
 * them. OnOpened and OnLoaded here forward whatever the cancel flag says; the flag takes effect
 * only where callers test isCanceled.
 */
package jp.valdelix.sdk.common;

/**
 * 広告表示のリスナをまとめ、各イベントを設定済み (null でない) のリスナへ伝えます。
 */
public class ValdelixListenerContainer {

	/**
	 * コンテナ付きでイベントを受け取るリスナ。
	 */
	public interface ValdelixWebViewListener2 {
		void onOpened(ValdelixListenerContainer container);

		void onClosed(ValdelixListenerContainer container);

		void onLoaded(ValdelixListenerContainer container);

		void onClosedWithError(ValdelixListenerContainer container, int errorCode, String description);

		void onFailedOpen(ValdelixListenerContainer container, int errorCode, String description, ValdelixException e);
	}

	/**
	 * 動画広告の音声使用のリスナ。
	 */
	public interface ValdelixSoundListener {
		void OnSoundUseStarted();

		void OnSoundUseFinished();
	}

	/**
	 * 動画広告の再生終了のリスナ。
	 */
	public interface ValdelixMovieListener {
		void OnMovieFinished();
	}

	private final ValdelixWebViewListener2 _webViewListener2;
	private final ValdelixSoundListener _soundListener;
	private final ValdelixMovieListener _movieListener;
	private final ValdelixWebViewListener _webViewListener;

	/**
	 * volatile, so a cancel made on one thread is seen by isCanceled on another without locking.
	 */
	private volatile boolean _canceled = false;

	public ValdelixListenerContainer(ValdelixWebViewListener2 webViewListener2, ValdelixSoundListener soundListener,
			ValdelixMovieListener movieListener, ValdelixWebViewListener webViewListener) {
		_webViewListener2 = webViewListener2;
		_soundListener = soundListener;
		_movieListener = movieListener;
		_webViewListener = webViewListener;
	}

	public ValdelixWebViewListener getwebViewListener() {
		return _webViewListener;
	}

	public ValdelixWebViewListener2 getwebViewListener2() {
		return _webViewListener2;
	}

	/**
	 * アプリ側が表示を取りやめたことを記録します。以後 OnOpened / OnLoaded は ValdelixWebViewListener2 へ伝えません。
	 */
	public void cancel() {
		_canceled = true;
	}

	public boolean isCanceled() {
		return _canceled;
	}

	public void OnOpened() {
		if (_webViewListener != null) _webViewListener.OnOpened();
		// Fixed order: legacy listener first, then listener2; either one may be absent.
		if (_webViewListener2 != null) _webViewListener2.onOpened(this);
	}

	public void OnClosed() {
		if (_webViewListener != null) _webViewListener.OnClosed();
		if (_webViewListener2 != null) _webViewListener2.onClosed(this);
	}

	public void OnLoaded() {
		if (_webViewListener != null) _webViewListener.OnLoaded();
		if (_webViewListener2 != null) _webViewListener2.onLoaded(this);
	}

	public void OnClosedWithError(int errorCode, String description) {
		if (_webViewListener != null) _webViewListener.OnClosedWithError(errorCode, description);
		if (_webViewListener2 != null) _webViewListener2.onClosedWithError(this, errorCode, description);
	}

	/**
	 * ValdelixException 以外はメッセージを持つ VALDELIX_UNEXPECTED_ERROR として伝えます。
	 */
	public void OnFailedOpen(Throwable e) {
		// Other throwables become a message-only exception built from String.valueOf(e), so an
		// IOException arrives as code 1 with its toString as description, and a null e yields the
		// text "null".
		ValdelixException ve = (e instanceof ValdelixException) ? (ValdelixException) e : new ValdelixException(String.valueOf(e));
		OnFailedOpen(ve.getErrorCode().getValue(), ve.getMessage(), ve);
	}

	public void OnFailedOpen(int errorCode, String description, ValdelixException e) {
		// The legacy listener gets only the exception, while errorCode and description reach
		// listener2 alone; callers of this overload must pass values that match e if both
		// listeners are to see the same error.
		if (_webViewListener != null) _webViewListener.OnFailedOpen(e);
		if (_webViewListener2 != null) _webViewListener2.onFailedOpen(this, errorCode, description, e);
	}

	public void OnSoundUseStarted() {
		if (_soundListener != null) _soundListener.OnSoundUseStarted();
	}

	public void OnSoundUseFinished() {
		if (_soundListener != null) _soundListener.OnSoundUseFinished();
	}

	public void OnMovieFinished() {
		if (_movieListener != null) _movieListener.OnMovieFinished();
	}
}
