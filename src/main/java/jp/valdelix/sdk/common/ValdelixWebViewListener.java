/*
 * Callbacks for one ad display in their older form; ValdelixListenerContainer calls these before
 * the matching ValdelixWebViewListener2 method.
 */
package jp.valdelix.sdk.common;

/**
 * 広告表示 (WebView) のイベントを受け取るリスナ。
 */
public interface ValdelixWebViewListener {
	void OnOpened();

	void OnClosed();

	void OnLoaded();

	void OnClosedWithError(int errorCode, String description);

	void OnFailedOpen(ValdelixException e);
}
