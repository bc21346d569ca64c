package jp.valdelix.sdk.common.network;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * URL 組み立ての共通処理。
 */
public class ValdelixConnectionUtils {

	/**
	 * url にパラメータをクエリとして付けます (url に "?" があれば "&" で続けます)。
	 *
	 * @param encode   true ならキーと値を URL エンコードする (false なら渡されたまま。エンコード済みの値を渡すとき)
	 * @param params   パラメータ (null 可)
	 * @param skipNull true なら値が null のパラメータを付けない (false なら空の値として付ける)
	 */
	public static StringBuilder makeURL(String url, boolean encode, Map<String, String> params, boolean skipNull) {
		StringBuilder sb = new StringBuilder(url);
		if (params == null) {
			return sb;
		}
		char sep = url.indexOf('?') >= 0 ? '&' : '?';
		for (Map.Entry<String, String> e : params.entrySet()) {
			String value = e.getValue();
			if (value == null && skipNull) {
				continue;
			}
			sb.append(sep).append(encode ? encode(e.getKey()) : e.getKey()).append('=');
			if (value != null) {
				sb.append(encode ? encode(value) : value);
			}
			sep = '&';
		}
		return sb;
	}

	static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
