/*
 * Callback pair for SDK async work: either a success result object or an error.
 */
package jp.valdelix.sdk.common.network;

/**
 * SDK の非同期処理の結果を受け取るハンドラ。
 */
public interface ValdelixNetworkHandler {
	void onSuccess(Object result);

	void onFailure(Throwable error);
}
