package jp.valdelix.sdk.common.adview;

/**
 * 広告ページの JavaScript に登録するオブジェクト。
 */
public class ValdelixJSObject {

	public ValdelixJSObject() {
	}

	/**
	 * JavaScript から参照する名前。
	 */
	public static String name() {
		return "valdelix";
	}
}
