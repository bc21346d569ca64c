package jp.valdelix.sdk.common;

import java.util.UUID;

import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Utils;

/**
 * クリック ID の発行と、支援するアプリとの対応の記録。
 */
public class ValdelixClickId {

	public static String newClickId() {
		return UUID.randomUUID().toString();
	}

	/**
	 * クリック ID をアプリ ID に結び付けて記録します (Utils のクリック ID 記録)。数値でないアプリ ID は記録しません。
	 */
	public static void registItem(String clickId, String appliId, String defaultPackage) {
		try {
			Utils.putAppliIdAndClickId(Long.parseLong(appliId), clickId);
			LogUtils.debug("click id registered: " + appliId + " (" + defaultPackage + ") " + clickId);
		} catch (NumberFormatException e) {
			LogUtils.debug("click id not registered, appli_id: " + appliId);
		}
	}
}
