package jp.valdelix.sdk.common;

/**
 * SDK 種別の定数を定義します。
 */
public class ValdelixConstsForSDK {

	/**
	 * SDK 種別。型名は SharedPreferences のファイル名と Intent の "sdktype" に使います。
	 */
	public enum SdkType {
		SDK_VALDELIX("valdelix"),
		SDK_RECOMMEND("valdelix_recommend"),
		SDK_REWARD("valdelix_reward"),
		SDK_ANALYSIS("valdelix_analysis"),
		SDK_UNKNOWN("valdelix_unknown");

		private final String typeName;

		SdkType(String typeName) {
			this.typeName = typeName;
		}

		public String getTypeName() {
			return typeName;
		}
	}
}
