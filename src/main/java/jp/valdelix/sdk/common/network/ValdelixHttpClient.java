/*
 * Keeps one client per SdkType, created on demand and cached. get puts URL-encoded params in the
 * query string and post sends them as a form body, both skipping null values. Requests run on a
 * shared daemon thread pool; each opens a connection with fixed timeouts, adds cookies from that
 * client's CookieManager, stores the cookies the response sets, reads the body and tries to parse
 * it as JSON. Unless the handler is null, the outcome is posted to the main looper as exactly one
 * onSuccess or onFailure.
 */
package jp.valdelix.sdk.common.network;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.util.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK の HTTP 通信。リクエストはバックグラウンドで行い、結果は UI スレッドでハンドラへ伝えます。
 * 値が null のパラメータは送りません。インスタンスごとに、応答が設定した Cookie を保持して以後のリクエストに付けます。
 */
public class ValdelixHttpClient {

	/**
	 * 15 s to connect and 30 s per read wait; neither limits the total request time.
	 */
	private static final int CONNECT_TIMEOUT_MILLIS = 15000;
	private static final int READ_TIMEOUT_MILLIS = 30000;

	private static final Map<SdkType, ValdelixHttpClient> _instances = new EnumMap<>(SdkType.class);

	/**
	 * A cached pool adds threads as needed, so concurrent requests do not queue behind each other;
	 * daemon threads do not keep the process alive.
	 */
	private static final ExecutorService _executor = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "ValdelixHttpClient");
		t.setDaemon(true);
		return t;
	});

	private final Handler _mainHandler = new Handler(Looper.getMainLooper());
	private final SdkType _sdkType;
	/**
	 * One per instance, so SDK types do not share cookies; the default policy accepts cookies only
	 * from the server that sent them.
	 */
	private final CookieManager _cookieManager = new CookieManager();

	private ValdelixHttpClient(SdkType sdkType) {
		_sdkType = sdkType;
	}

	public static synchronized ValdelixHttpClient getValdelixHttpClientInstance(SdkType sdkType) {
		ValdelixHttpClient client = _instances.get(sdkType);
		if (client == null) {
			client = new ValdelixHttpClient(sdkType);
			_instances.put(sdkType, client);
		}
		return client;
	}

	public void get(String url, HashMap<String, String> params, ValdelixHttpJsonResponseHandler handler) {
		// The URL is built on the caller's thread before the request is handed to the pool.
		final String fullUrl = ValdelixConnectionUtils.makeURL(url, true, params, true).toString();
		_executor.execute(() -> request("GET", fullUrl, null, handler));
	}

	public void post(String url, Map<String, String> params, ValdelixHttpJsonResponseHandler handler) {
		String query = ValdelixConnectionUtils.makeURL("", true, params, true).toString();
		// makeURL on "" yields "?a=1&b=2", and stripping the "?" leaves "a=1&b=2". Null params or
		// only null values leave an empty body, which is still POSTed with length 0.
		final String body = query.startsWith("?") ? query.substring(1) : query;
		_executor.execute(() -> request("POST", url, body, handler));
	}

	private void request(String method, String url, String body, ValdelixHttpJsonResponseHandler handler) {
		LogUtils.debug("### ValdelixHttpClient(" + _sdkType + ") " + method + " " + url + (body != null ? " " + body : ""));
		HttpURLConnection conn = null;
		int status;
		String text;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
			conn.setReadTimeout(READ_TIMEOUT_MILLIS);
			conn.setRequestMethod(method);
			conn.setRequestProperty("Accept", "application/json");
			// The "Cookie" entry lists the stored name=value pairs that match this URI; they are
			// joined with "; " into one header.
			List<String> cookies = _cookieManager.get(conn.getURL().toURI(), new HashMap<>()).get("Cookie");
			if (cookies != null && !cookies.isEmpty()) {
				conn.setRequestProperty("Cookie", TextUtils.join("; ", cookies));
			}
			if (body != null) {
				byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				// The length is the UTF-8 byte count, which matches the character count here
				// because the body is URL-encoded ASCII.
				conn.setFixedLengthStreamingMode(bytes.length);
				try (OutputStream out = conn.getOutputStream()) {
					out.write(bytes);
				}
			}
			status = conn.getResponseCode();
			// Cookies are stored before the body is read, including on error statuses.
			_cookieManager.put(conn.getURL().toURI(), conn.getHeaderFields());
			// Statuses of 400 or more are read from the error stream; when it is null, the text is
			// "".
			InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
			text = in != null ? readAll(in) : "";
		} catch (Exception e) {
			// Connection, I/O and URI errors go to onFailure with no JSON; the finally block still
			// disconnects.
			deliver(handler, e, null);
			return;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

		JSONObject json = null;
		JSONException parseError = null;
		try {
			json = new JSONObject(text);
		} catch (JSONException e) {
			parseError = e;
		}
		// A non-2xx status fails even when the body parses, and the parsed object (or null) is
		// passed along, e.g. a 404 with a JSON message gives onFailure(IOException, that object).
		if (status < 200 || status >= 300) {
			deliver(handler, new IOException("HTTP " + status + " " + url), json);
		} else if (json == null) {
			// A 2xx reply that is not a JSON object, including an empty body, fails with the parse
			// exception.
			deliver(handler, parseError, null);
		} else {
			deliver(handler, null, json);
		}
	}

	private void deliver(ValdelixHttpJsonResponseHandler handler, Throwable error, JSONObject json) {
		if (handler == null) {
			return;
		}
		// Callbacks run on the UI thread in the order they were posted.
		_mainHandler.post(() -> {
			if (error == null) {
				handler.onSuccess(json);
			} else {
				handler.onFailure(error, json);
			}
		});
	}

	private static String readAll(InputStream in) throws IOException {
		try (InputStream is = in) {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[8192];
			int n;
			while ((n = is.read(b)) > 0) {
				buf.write(b, 0, n);
			}
			// Decoded as UTF-8 whatever charset the response declares.
			return new String(buf.toByteArray(), StandardCharsets.UTF_8);
		}
	}
}
