/*
 * Groups the SDK's enum constants, each pairing a name with the numeric or string code it carries.
 * Environment alone reaches outside its own values: every constant's getURL reads the one server
 * base URL held by ValdelixSettings, so all four environments resolve to the same address.
 */
package jp.valdelix.sdk.common;

/**
 * SDK で使用する定数を定義します。
 */
public class ValdelixConsts {

	/**
	 * 接続先環境。サーバのベース URL は ValdelixSettings の設定から取ります。
	 */
	public enum Environment {
		RELEASE(0, "release"),
		DEVELOP(1, "develop"),
		STAGING(2, "staging"),
		SANDBOX(3, "sandbox");

		private final int valueCode;
		private final String environName;

		Environment(int valueCode, String environName) {
			this.valueCode = valueCode;
			this.environName = environName;
		}

		public int getValueCode() {
			return valueCode;
		}

		public String getEnvironName() {
			return environName;
		}

		/**
		 * サーバのベース URL (末尾の / なし)。未設定なら null。
		 */
		public String getURL() {
			// Not keyed on this constant: RELEASE, DEVELOP, STAGING and SANDBOX all return
			// whatever ValdelixSettings.setup last stored, or null before setup.
			return ValdelixSettings.getServerUrl();
		}
	}

	/**
	 * 広告形式
	 */
	public enum AdModel {
		AREA_RECTANGLE(1),
		INTERSTITIAL(5);

		private final int adModel;

		AdModel(int adModel) {
			this.adModel = adModel;
		}

		public int getAdModel() {
			return adModel;
		}

		/**
		 * Decimal text of the code, e.g. "5" for INTERSTITIAL, as ValdelixCore.getAdStatus sends
		 * it in the ad_model request parameter.
		 */
		public String getAdModelString() {
			return String.valueOf(adModel);
		}
	}

	/**
	 * 広告タイプ
	 */
	public enum AdType {
		BANNER(2),
		ICON(3),
		INTERSTITIAL(5);

		private final int type;

		AdType(int type) {
			this.type = type;
		}

		public int getType() {
			return type;
		}
	}

	/**
	 * 広告の縦位置 (指定なしは CENTER 扱い)
	 */
	public enum AdVerticalAlign {
		TOP(0),
		CENTER(1),
		BOTTOM(2);

		private final int align;

		AdVerticalAlign(int align) {
			this.align = align;
		}

		public int getAlign() {
			return align;
		}
	}

	/**
	 * 外部広告の表示可否
	 */
	public enum ExternalAdDisplayFlg {
		EXTERNAL_DISPLAY_OFF(0),
		EXTERNAL_DISPLAY_ON(1);

		private final int value;

		ExternalAdDisplayFlg(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}
}
