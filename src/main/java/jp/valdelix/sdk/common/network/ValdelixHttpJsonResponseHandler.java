package jp.valdelix.sdk.common.network;

import org.json.JSONObject;

/**
 * ValdelixHttpClient の JSON 応答を受け取るハンドラ。UI スレッドで呼ばれます。
 */
public abstract class ValdelixHttpJsonResponseHandler {
	/**
	 * 2xx の JSON オブジェクト応答。
	 */
	protected abstract void onSuccess(JSONObject response);

	/**
	 * 2xx 以外の応答 (本文が JSON オブジェクトならそれ、でなければ null)、通信エラーや JSON でない 2xx 応答 (null)。
	 */
	protected abstract void onFailure(Throwable error, JSONObject response);
}
