/*
 * Shared static helpers for the SDK: package and version lookups, initialization gates that report
 * failures to listener callbacks, typed accessors over private SharedPreferences, date and time
 * strings, SHA-256 hex hashing, and a store that maps application IDs to click IDs. The click-ID
 * store keeps one JSONObject in a static field whose "data" array holds objects with appli_id,
 * click_id and created_at. Each public click-ID call first reloads that object from preferences
 * unless it was loaded or saved within the last five minutes, then drops entries older than thirty
 * days. The preference helpers return null, false or nothing while no context is set.
 */
package jp.valdelix.sdk.common.util;

import static jp.valdelix.sdk.common.ValdelixErrors.ErrorCode.VALDELIX_NEED_TO_INITIALIZE;
import static jp.valdelix.sdk.common.ValdelixErrors.ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED;

import android.app.blob.BlobHandle;
import android.app.blob.BlobStoreManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.ValdelixWebViewListener;
import jp.valdelix.sdk.common.adview.ValdelixAdViewOwn;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <P>
 * Application Link: SDK 共通用ユーティリティクラスを提供するクラスです。<br>
 * </P>
 */
public class Utils {

	/**
	 * ハッシュ生成に使用するアルゴリズム(デフォルトはSHA-256)<br>
	 */
	private static final String ALGO_SHA256 = "SHA-256";
	/**
	 * Algorithm name handed to MessageDigest.getInstance; for SHA-256 the digest is 32 bytes,
	 * which getHashSHA256 renders as 64 hex characters, so changing it changes the length of every
	 * hash string produced here.
	 */
	private static final String ALGO_USING  = ALGO_SHA256;

	/**
	 * 1000L*60*60*24*30 = 2,592,000,000 ms; the L suffix keeps the product in long arithmetic,
	 * since it is larger than Integer.MAX_VALUE (2,147,483,647) and would overflow as int.
	 */
	private static long _clickIdLimitTime    = 1000L*60*60*24*30; // ClickIDの有効期限(30日後)
	/**
	 * Stamped after every successful load from or save to preferences; readJsonFromSharedPref
	 * compares it with the current time to decide whether the in-memory copy is still fresh.
	 */
	private static long _modifiedTime        = 0; // 共通フォルダ内共有JSONを編集した最終時間
	/**
	 * 300,000 ms. If data was saved at time T, a read at T+299,999 uses the in-memory copy and a
	 * read at T+300,000 reloads from preferences.
	 */
	private static long _modifiedTimeInterval= 1000*60*5; // 共通フォルダ内共有JSONデータをチェックするインターバル(5分) この間に何かの変更があっても反映されないが、JSONを読みこむ頻度が少なくなる
	private static long _sessionId           = 0;
	/**
	 * Also serves as the SharedPreferences key under which the whole click-ID JSON is stored as
	 * one string.
	 */
	private static String _commonJsonFilename= "valdelix_click_ids.json"; // 共有フォルダに保存されるJSONの名前
	private static String _commonJsonTag     = "1.0.0.0"; // 目的が違うJSONファイルがある場合は、タグを変えることでかぶらないようにできる
	private static String _commonJsonLabel   = "valdelix clicks"; // 共有フォルダに保存する場合のタイトル
	/**
	 * Null means no stored string, a string that failed to parse, or every entry expired; code
	 * that reads it must check for null after each reload or expiry pass.
	 */
	private static JSONObject _commonJsonData = null; // 共有フォルダに保存するファイルの内容を1つのJSONにまとめたもの

	/**
	 * Only the fully mounted state counts; a read-only mount or absent media gives false.
	 */
	public static boolean canUseExternalStorage() {
		String ext = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(ext)) {
			return true;
		}
		return false;
	}

	/**
	 * ユーザー端末にインストールされているアプリかどうかを返します。<br>
	 *
	 * @param packageName 外部アプリのパッケージ名。
	 * @return パッケージがあればtrue、無ければfalseを返します。
	 */
	public static boolean isInstalledAppli(String packageName) {
		if (packageName == null) {
			return false;
		}
		try {
			// From API 33 the PackageInfoFlags overload is used, earlier levels take int flags.
			// The returned PackageInfo is discarded: only whether the lookup throws matters, and
			// any exception, including NameNotFoundException or the one thrown when no context is
			// set, yields false.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				ValdelixSettings.getContext().getPackageManager().getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(PackageManager.GET_META_DATA));
			} else {
				ValdelixSettings.getContext().getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * ユーザ端末の Android の External Storge にアクセスするための File ハンドルを取得します。<br>
	 * パーミッションはManifestファイル内に以下の様に記載して下さい。<br>
	 *
	 * <uses-permission android:name="android.permission.READ_EXTERNAL_STORAGE" /><br>
	 * <uses-permission android:name="android.permission.WRITE_EXTERNAL_STORAGE" /><br>
	 *
	 * @param filenameOrDirname ファイル名またはディレクトリ名。
	 * @return ファイルもしくはディレクトリへのハンドルを返します。
	 */
	public static File getExternalStorageDirectoryHandle(String filenameOrDirname) {
		// The name is resolved against the external storage root without checking that it exists,
		// so a nested name such as "dir/file" produces a handle two levels down.
		return new File(Environment.getExternalStorageDirectory(), filenameOrDirname);
	}

	/**
	 * バージョン情報を取得します。<br>
	 *
	 * @return versionCode。
	 */
	public static String getAppVersion() {
		// Delegates with the context held by the settings class; if none is set the overload below
		// returns "".
		return getAppVersion(ValdelixSettings.getContext());
	}

	/**
	 * バージョン情報を取得します。<br>
	 *
	 * @param context コンテキスト。
	 * @return versionCode。
	 */
	public static String getAppVersion(Context context) {
		// An empty string is returned both for a null context and for a failed package lookup, so
		// callers see "" as an unknown version.
		if (context == null) return "";
		String version = "";
		PackageManager pm = context.getPackageManager();
		PackageInfo info;
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				info = pm.getPackageInfo(context.getPackageName(), PackageManager.PackageInfoFlags.of(PackageManager.GET_ACTIVITIES));
			} else {
				info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
			}
			// From API 28 getLongVersionCode combines versionCodeMajor in the upper 32 bits with
			// versionCode; with no major part and versionCode 42 both branches give "42".
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				version = String.valueOf(info.getLongVersionCode());
			} else {
				version = String.valueOf(info.versionCode);
			}
		} catch (PackageManager.NameNotFoundException e) {
			LogUtils.printStackTrace(e);
		}
		return version;
	}

	/**
	 * SDK が利用可能な OS かどうかを判定し、結果を返します。
	 *
	 * @return サポートされてるバージョン trueを返します。
	 */
	public static boolean isSupportedAndroidVersion() {
		boolean is_support = true;
		return is_support;
	}

	/**
	 * SDK の初期化が済んでいるかどうかを判定し、結果を返します。<br>
	 *
	 * @return 初期化済みかどうか: 未初期化の場合 false を返します。
	 */
	public static boolean isSDKInitialized() {
		return ValdelixSettings.isInitialized();
	}

	/*
	 * 独自広告が初期化済みかどうかを返します。
	 */
	public static boolean isAdNativeInitialized() {
		return ValdelixAdViewOwn.IsInitialize();
	}

	/**
	 * SDK の初期化確認処理をします。<br>
	 * SDKが Android バージョンに対応し、UDID が設定済みかチェックします。
	 *
	 * @param listener チェック結果の処理をする Listener。
	 * @return サポートされたバージョンかつ初期化済みであれば true が返り、 未対応 Android のバージョン または 未初期化の場合には
	 *         false が返り、Listener に検出した例外を渡します。
	 */
	public static boolean initCheckSDK(ValdelixNetworkHandler listener) {
		// Unlike initCheck, this gate treats a missing UDID rather than the settings initialized
		// flag as uninitialized, and reports only to the network handler.
		if (!Utils.isSupportedAndroidVersion()) {
			if(listener != null) {
				listener.onFailure(new ValdelixException(VALDELIX_SDK_VERSION_NOT_SUPPORTED));
			}
			return false;
		} else if (ValdelixSettings.getUdid() == null) {
			LogUtils.debug("##### initCheckSDK failed (no UDID).");
			if(listener != null) {
				listener.onFailure(new ValdelixException(VALDELIX_NEED_TO_INITIALIZE));
			}
			return false;
		}
		return true;
	}

	/**
	 * SDK の初期化確認処理をします。<br>
	 *
	 * SDKが Android バージョンに対応し、Context が設定済みかチェックします。
	 *
	 * @return サポートされたバージョンかつ初期化済みであれば true が返り、 未対応 Android のバージョン または 未初期化の場合には
	 *         false が返ります。
	 */
	public static boolean initCheck() {
		// The cast to the web-view listener type picks the two-argument overload; a bare null
		// second argument would be ambiguous between it and the container overload.
		return initCheck(null, (ValdelixWebViewListener) null);
	}

	/**
	 * SDKが Android バージョンに対応し、Context が設定済みかチェックします。<br>
	 *
	 * @param listener チェック結果の処理をする Listener。
	 * @return サポートされたバージョンかつ初期化済みであれば true が返り、 未対応 Android のバージョン または 未初期化の場合には
	 *         false が返り、Listener に検出した例外を渡します。
	 */
	public static boolean initCheck(ValdelixNetworkHandler listener) {
		// Same cast as above to select the web-view listener overload with a null listener.
		return initCheck(listener, (ValdelixWebViewListener) null);
	}

	/**
	 * SDKが Android バージョンに対応し、Context が設定済みかチェックします。<br>
	 *
	 * @param listener1 チェック結果の処理をする ValdelixWebViewListener。
	 * @return サポートされたバージョンかつ初期化済みであれば true が返り、 未対応 Android のバージョン または 未初期化の場合には
	 *         false が返り、Listener に検出した例外を渡します。
	 */
	public static boolean initCheck(ValdelixWebViewListener listener1) {
		return initCheck(null, listener1);
	}

	/**
	 * SDKが Android バージョンに対応し、Context が設定済みかチェックします。<br>
	 *
	 * @param listeners チェック結果の処理をする Listener をまとめたもの。
	 * @return サポートされたバージョンかつ初期化済みであれば true が返り、 未対応 Android のバージョン または 未初期化の場合には
	 *         false が返り、Listener に検出した例外を渡します。
	 */
	public static boolean initCheck(ValdelixListenerContainer listeners) {
		// A null first argument with a container second argument resolves to the
		// handler-plus-container overload, where all variants end up.
		return initCheck(null, listeners);
	}

	/**
	 * SDKが Android バージョンに対応し、Context が設定済みかチェックします。<br>
	 *
	 * @param listener1 チェック結果の処理をする ValdelixNetworkHandler。
	 * @param listener2 チェック結果の処理をする ValdelixWebViewListener。
	 * @return サポートされたバージョンかつ初期化済みであれば true が返り、 未対応 Android のバージョン または 未初期化の場合には
	 *         false が返り、Listener に検出した例外を渡します。
	 */
	public static boolean initCheck(ValdelixNetworkHandler listener1, ValdelixWebViewListener listener2) {
		// The web-view listener is placed in the container's fourth slot with the other three
		// empty, so the final overload can report failures uniformly through OnFailedOpen.
		ValdelixListenerContainer listeners = new ValdelixListenerContainer(null, null, null, listener2);
		return initCheck(listener1, listeners);
	}

	/**
	 * Valdelix SDK の初期化や Android バージョンがサポート対応しているか確認します。<br>
	 *
	 * @param listener1 チェック結果の処理をする ValdelixNetworkHandler。
	 * @param listeners チェック結果の処理をする Listener をまとめたもの。
	 * @return サポートされたバージョンかつ初期化済みであれば true が返り、 未対応 Android のバージョン または 未初期化の場合には
	 *         false が返り、Listener に検出した例外を渡します。
	 */
	public static boolean initCheck(ValdelixNetworkHandler listener1, ValdelixListenerContainer listeners) {
		// Version support is checked before initialization, so only one error code is reported per
		// call; each listener receives its own new exception instance and the method returns false
		// so callers can stop early.
		if (!Utils.isSupportedAndroidVersion()) {
			if (listener1 != null) {
				listener1.onFailure(new ValdelixException(VALDELIX_SDK_VERSION_NOT_SUPPORTED));
			}
			if (listeners != null) {
				listeners.OnFailedOpen(VALDELIX_SDK_VERSION_NOT_SUPPORTED.getValue(), VALDELIX_SDK_VERSION_NOT_SUPPORTED.getMessage(), new ValdelixException(VALDELIX_SDK_VERSION_NOT_SUPPORTED));
			}
			return false;
		} else if (!isSDKInitialized()) {
			if (listener1 != null) {
				listener1.onFailure(new ValdelixException(VALDELIX_NEED_TO_INITIALIZE));
			}
			if (listeners != null) {
				listeners.OnFailedOpen(VALDELIX_NEED_TO_INITIALIZE.getValue(), VALDELIX_NEED_TO_INITIALIZE.getMessage(), new ValdelixException(VALDELIX_NEED_TO_INITIALIZE));
			}
			return false;
		}
		return true;
	}

	/**
	 * SDK 系 の Shared Preferences（共用パラメータ）を取得します。<br>
	 *
	 * @return SharedPreferences。
	 */
	public static SharedPreferences getSDKSharedPreferences(ValdelixConstsForSDK.SdkType sdkType) {
		// Returns null while no context is set, and callers treat that as nothing stored. sdkType
		// must be non-null, which is why the String accessors substitute SDK_VALDELIX before
		// calling.
		if(ValdelixSettings.getContext() == null)
			return null;
		// MODE_PRIVATE keeps the file readable by this app only; the file name is the SdkType's
		// type name, so each SDK type has its own separate set of keys.
		return ValdelixSettings.getContext().getSharedPreferences(sdkType.getTypeName(), Context.MODE_PRIVATE);
	}

	/**
	 * Boolean flags are always written to the default SDK type's preferences; commit writes
	 * synchronously and its success result is ignored.
	 */
	public static void setSharedPreferenceDataBool(String key, boolean value) {
		final SharedPreferences pref = Utils.getSDKSharedPreferences(ValdelixConstsForSDK.SdkType.SDK_VALDELIX);

		if (pref == null)
			return;

		SharedPreferences.Editor editor = pref.edit();
		if (editor == null) {
			return;
		}
		editor.putBoolean(key, value);
		editor.commit();
	}

	/**
	 * A null sdkType is replaced with the default type before lookup; the result is null both for
	 * a missing key and when no context is set.
	 */
	public static String getSharedPreferenceDataString(ValdelixConstsForSDK.SdkType sdkType, String key) {
		if(sdkType == null) sdkType = ValdelixConstsForSDK.SdkType.SDK_VALDELIX;
		final SharedPreferences pref = Utils.getSDKSharedPreferences(sdkType);

		if (pref == null)
			return null;

		return pref.getString(key, null);
	}

	public static void setSharedPreferenceDataString(ValdelixConstsForSDK.SdkType sdkType, String key, String value) {
		if(sdkType == null) sdkType = ValdelixConstsForSDK.SdkType.SDK_VALDELIX;

		final SharedPreferences pref = Utils.getSDKSharedPreferences(sdkType);

		if (pref == null)
			return;
		SharedPreferences.Editor editor = pref.edit();
		if (editor == null) {
			return;
		}
		LogUtils.debug("########## ShaPref Finish. ##########");
		//ストレージへ設定値を保存
		editor.putString(key, value);
		// commit blocks until the value is written, so the saved string is on disk before this
		// method returns.
		editor.commit();
	}

	/**
	 * Reads from the same default-type preferences the boolean setter writes to.
	 */
	public static boolean getSharedPreferenceDataBool(String key) {
		final SharedPreferences pref = Utils.getSDKSharedPreferences(ValdelixConstsForSDK.SdkType.SDK_VALDELIX);

		if (pref == null)
			return false;

		// False is returned for an absent key and for a missing context alike, so an unset flag
		// cannot be told apart from one stored as false.
		return pref.getBoolean(key, false);
	}

	public static void removeSharedPreferenceData(String key){
		final SharedPreferences pref = Utils.getSDKSharedPreferences(ValdelixConstsForSDK.SdkType.SDK_VALDELIX);

		if (pref == null)
			return;
		//ストレージから設定値を削除
		SharedPreferences.Editor editor = pref.edit();
		if (editor == null) {
			return;
		}
		// Removing a key that is not present leaves the preferences unchanged.
		editor.remove(key);
		editor.commit();

	}
	/**
	 * 日付を取得します。
	 *
	 */
	public static String getDateString() {
		// Uses the device's default time zone; Locale.US keeps the digits ASCII, giving a
		// four-digit year, two-digit month and two-digit day joined by hyphens.
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		Date date =calendar.getTime();
		return simpleDateFormat.format(date);
	}

	/**
	 * 時刻を取得します。<br>
	 *
	 * @return 現在時刻の時分秒(12時間表記ではなく24時間表記)<br>
	 *         例) 12 時 32 分 16 秒の場合：「12:32:16」を返します。
	 */
	public static String getTimeString() {
		return getTimeStringMills(false);
	}

	/**
	 * 時刻を取得します。<br>
	 *
	 * @param with_mills 時刻の小数点以下（ミリ秒）を含めるかどうか。
	 * @return 現在時刻の時分秒(12時間表記ではなく24時間表記)<br>
	 *         例) 12 時 32 分 16 秒 209 ミリ秒（.209）の場合：<br>
	 *         <with_mills = true> 「12:32:16.209」を返します。
	 *         <with_mills = false> 「12:32:16」を返します。
	 */
	public static String getTimeStringMills(boolean with_mills) {
		// HH is the 0–23 hour, so afternoon times never wrap to 12-hour form; ".SSS" appends
		// milliseconds padded to three digits.
		String sdf_format = "HH:mm:ss";
		if(with_mills)
			sdf_format += ".SSS";
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(sdf_format, Locale.US);
		Calendar calendar = Calendar.getInstance();
		return simpleDateFormat.format(calendar.getTime());
	}

	/**
	 * Upper-case two-character hex. For value -1 (0xFF) the shift sign-extends to -1, and masking
	 * with 0x0F gives 15, so both halves are "F" and the result is "FF"; for 10 the result is
	 * "0A".
	 */
	public static String toHexString(byte value){
	    char[] chars = {
	        "0123456789ABCDEF".charAt((value >> 4) & 0x0F),
	        "0123456789ABCDEF".charAt(value & 0x0F)
	    };
	    return new String(chars);
	}

	/**
	 * SHA256 ハッシュを生成し、16進したものを返す。
	 */
	public static String getHashSHA256(String text){
		// Returns null when hashing fails; otherwise the hex comes from b2h in lower case, unlike
		// toHexString above.
		byte[] digests = getHashByteSHA256(text);
		if(digests == null)
			return null;
		return b2h(digests);
	}

	/**
	 * SHA256 ハッシュを生成し、byte配列を返す。
	 */
	public static byte[] getHashByteSHA256(String text){
		// Text is encoded as UTF-8 before hashing; any exception, including the one raised for a
		// null text, makes the result null.
		try {
			MessageDigest md = MessageDigest.getInstance(ALGO_USING);
			md.update(text.getBytes(StandardCharsets.UTF_8));
			return md.digest();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * バイト配列を16進文字列に
	 */
	private static String b2h(byte[] ba) {
		StringBuilder sb = new StringBuilder();
		for (byte b_ : ba) {
			// Masking turns the signed byte into 0–255, e.g. -1 becomes 255 and prints "ff";
			// values below 16 get a leading "0" (10 becomes "0a") so every byte takes exactly two
			// characters.
			int b = b_ & 0x00ff;
			if (b < 16)
				sb.append("0");
	        sb.append(Integer.toHexString(b));
	    }
	    return sb.toString();
	}

    /**
     * 渡された type (String) を SdkType に変換する
     * @param type
     * @return 変換に成功すれば SdkType, 失敗すれば SDK_UNKNOWN
     */
    public static SdkType getSdkType(String type) {
        // Linear scan over the enum with the first name match winning; String.equals returns false
        // for a null argument, so a null or unmatched type yields SDK_UNKNOWN without throwing.
        SdkType retval = SdkType.SDK_UNKNOWN;
        for (SdkType type_ : SdkType.values()) {
            if (type_.getTypeName().equals(type)) {
                retval = type_;
                break;
            }
        }
        return retval;
    }

    /**
     * Impression ID を生成&返却する 異なる端末やアプリがこのIDを生成する事も想定し、衝突が起きないように UUID を使って生成する。
     *
     * @return 生成した Impression ID
     */
    public static String getImpressionId() {
        // A new random UUID on every call, in the 36-character hyphenated form.
        return UUID.randomUUID().toString();
    }

    /****************************************************************************
	 * Click ID 記録用JSONファイル
	 ****************************************************************************/
    public static String getClickIdFromAppliId(long appliId) {
		// Refresh and expiry run before lookup; expired entries are removed only in memory here
		// and reach preferences at the next save.
		readJsonFromSharedPref();
		removeClickIdByTimeout();
		if (_commonJsonData == null)
			return null;
		JSONArray datas = _commonJsonData.optJSONArray("data");
		// First match wins; optLong returns 0 when appli_id is absent, so such an entry matches a
		// lookup for appliId 0.
		for(int idx=0; idx<datas.length(); idx++) {
			JSONObject data = datas.optJSONObject(idx);
			if (data.optLong("appli_id") == appliId)
				return data.optString("click_id");
		}
		return null;
    }
    public static void putAppliIdAndClickId(long appliId, String clickId) {
    	// Reload and expiry come first so the update is applied to current data and expired
    	// entries are dropped from what gets saved.
    	readJsonFromSharedPref();

		removeClickIdByTimeout();

    	// Null here covers no stored data, unparseable data, or a list emptied by expiry; a fresh
    	// object with an empty "data" array is started in each case.
    	if (_commonJsonData == null) {
    		try {
	    		_commonJsonData = new JSONObject();
				_commonJsonData.put("data", new JSONArray());
			} catch (JSONException e) {
				return;
			}
    	}

    	// appli_id があるかどうかチェック
    	boolean isFound = false;
		JSONArray datas = _commonJsonData.optJSONArray("data");
		for(int idx=0; idx<datas.length(); idx++) {
			JSONObject data = datas.optJSONObject(idx);
			// An existing entry for the same appli_id is updated in place and its created_at
			// refreshed, which restarts its thirty-day window instead of adding a second entry.
			if (data.optLong("appli_id") == appliId) {
				try {
					data.put("click_id", clickId);
					data.put("created_at", System.currentTimeMillis());
					isFound = true;
					// Writes the same object back at its index; the loop then breaks, so only the
					// first entry for this appli_id is touched.
					datas.put(idx, data);
				} catch (JSONException e) {
					return;
				}
				break;
			}
		}

		// New IDs are appended, so the array keeps insertion order and lookups return the earliest
		// surviving entry for an ID.
		if (!isFound) {
			// なければ末尾に追加
			try {
				JSONObject newdata = new JSONObject();
				newdata.put("appli_id", appliId);
				newdata.put("click_id", clickId);
				newdata.put("created_at", System.currentTimeMillis());
				datas.put(newdata);
			} catch (JSONException e) {
				return;
			}
		}

		try {
			_commonJsonData.put("data", datas);
		} catch (JSONException e) {
			return;
		}

		// The whole object is stored as one string under the key _commonJsonFilename in the
		// SDK_VALDELIX preferences, replacing the previous value.
		writeJsonToSharedPref();
    }

    private static void readJsonFromCommonfile() {
    	LogUtils.debug("[COMMON JSON FILE] readJsonFromCommonfile");

    	if (_commonJsonData != null) {
    		// 直近で取得、設定したばかりなので、読み込まない
    		long currentTime = System.currentTimeMillis();
    		if (_modifiedTime + _modifiedTimeInterval > currentTime) {
    			LogUtils.debug("[COMMON JSON FILE] not need to update common data");
    			return;
    		}
    	}

    	Uri externalUri = MediaStore.Files.getContentUri("external");
    	LogUtils.debug("[COMMON JSON FILE] RSTEP 1");
    	ContentResolver resolver = ValdelixSettings.getContext().getContentResolver();
    	LogUtils.debug("[COMMON JSON FILE] RSTEP 2");
		final String[] projection = {
				MediaStore.Files.FileColumns._ID,
				MediaStore.Files.FileColumns.DISPLAY_NAME
		};
		final String whereClause = MediaStore.Files.FileColumns.DISPLAY_NAME + " = ?";
		final String[] args = new String[] {
				_commonJsonFilename
		};
    	LogUtils.debug("[COMMON JSON FILE] RSTEP 3");
		Cursor cursor = resolver.query(externalUri, projection, whereClause, args, null);
		Uri uri;
		if (cursor == null) {
			_commonJsonData = null;
			LogUtils.debug("[COMMON JSON FILE] file not found : " + _commonJsonFilename);
			return;
		}
    	LogUtils.debug("[COMMON JSON FILE] RSTEP 4");
		int idColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns._ID);
		if (idColumn == -1) {
			LogUtils.debug("[COMMON JSON FILE] failed to make uri");
			_commonJsonData = null;
			return;
		} else {
			if (!cursor.moveToNext()) {
				_commonJsonData = null;
				LogUtils.debug("[COMMON JSON FILE] file not found : " + _commonJsonFilename);
				return;
			}
	    	LogUtils.debug("[COMMON JSON FILE] RSTEP 5");
			long id = cursor.getLong(idColumn);
	    	LogUtils.debug("[COMMON JSON FILE] RSTEP 6");
			uri = ContentUris.withAppendedId(externalUri, id);
			LogUtils.debug("[COMMON JSON FILE] Uri : " + uri.toString());
		}

        InputStream in;
        try {
            in = resolver.openInputStream(uri);
        } catch (Exception e) {
			_commonJsonData = null;
			LogUtils.debug("[COMMON JSON FILE] failed to open the file.");
			return;
        }
        try {
        	byte[] buf = in.readAllBytes();
        	String jsonString = new String(buf);
			LogUtils.debug("[COMMON JSON FILE] finish = " + jsonString);
			_commonJsonData = new JSONObject(jsonString);
			_modifiedTime = System.currentTimeMillis();
	    	LogUtils.debug("[COMMON JSON FILE] RSTEP 7");
		} catch (Exception e) {
			_commonJsonData = null;
	    	LogUtils.debug("[COMMON JSON FILE] RSTEP 8");
		}
        try { in.close(); } catch (Exception e) { }
    }

    private static void writeJsonToCommonfile() {
    	LogUtils.debug("[COMMON JSON FILE] writeJsonToCommonfile");

    	boolean needInsert = true;
    	LogUtils.debug("[COMMON JSON FILE] WSTEP 1");
    	Uri externalUri = MediaStore.Files.getContentUri("external");
    	LogUtils.debug("[COMMON JSON FILE] WSTEP 2");
    	ContentResolver resolver = ValdelixSettings.getContext().getContentResolver();
    	LogUtils.debug("[COMMON JSON FILE] WSTEP 3");
		final String[] projection = {
				MediaStore.Files.FileColumns._ID,
				MediaStore.Files.FileColumns.DISPLAY_NAME
		};
		final String whereClause = MediaStore.Files.FileColumns.DISPLAY_NAME + " = ?";
		final String[] args = new String[] {
				_commonJsonFilename
		};
		Cursor cursor = resolver.query(externalUri, projection, whereClause, args, null);
    	LogUtils.debug("[COMMON JSON FILE] WSTEP 4");
		Uri uri = null;
		if (cursor != null) {
			int idColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns._ID);
	    	LogUtils.debug("[COMMON JSON FILE] WSTEP 5");
			if (idColumn == -1) {
				LogUtils.debug("[COMMON JSON FILE] failed to make uri");
			} else {
				if (!cursor.moveToNext()) {
					LogUtils.debug("[COMMON JSON FILE] file not found : " + _commonJsonFilename);
				} else {
			    	LogUtils.debug("[COMMON JSON FILE] WSTEP 6");
					long id = cursor.getLong(idColumn);
					LogUtils.debug("[COMMON JSON FILE] WSTEP 7");
					uri = ContentUris.withAppendedId(externalUri, id);
					needInsert = false;
				}
			}
		}
		if (needInsert) {
	    	ContentValues values = new ContentValues();
	    	values.put(MediaStore.Images.Media.DISPLAY_NAME, _commonJsonFilename);
			LogUtils.debug("[COMMON JSON FILE] WSTEP 8");
	    	uri = resolver.insert(externalUri, values);
			LogUtils.debug("[COMMON JSON FILE] WSTEP 9");
		}

		if (uri == null) {
			LogUtils.debug("[COMMON JSON FILE] failed to create new file : " + _commonJsonFilename);
			return;
		}
		LogUtils.debug("[COMMON JSON FILE] Uri : " + uri.toString());

    	OutputStream out;
        try {
            out = resolver.openOutputStream(uri, "wt");
        } catch (Exception e) {
			LogUtils.debug("[COMMON JSON FILE] failed to open the file.");
			return;
        }
        try {
			String jsonString = _commonJsonData.toString();
			out.write(jsonString.getBytes());
			_modifiedTime = System.currentTimeMillis();
			LogUtils.debug("[COMMON JSON FILE] finish = " + jsonString);
		} catch (Exception e) {
	    	LogUtils.debug("[COMMON JSON FILE] WSTEP 10");
		}
        try { out.close(); } catch (Exception e) { }
    }

    private static void readJsonFromBlob() {
    	LogUtils.debug("[COMMON JSON FILE] readJsonFromBlob");

    	if (_commonJsonData != null) {
    		// 直近で取得、設定したばかりなので、読み込まない
    		long currentTime = System.currentTimeMillis();
    		if (_modifiedTime + _modifiedTimeInterval > currentTime) {
    			LogUtils.debug("[COMMON JSON FILE] not need to update common data");
    			return;
    		}
    	}

    	LogUtils.debug("[COMMON JSON FILE] RSTEP 1");
    	BlobStoreManager blobStoreManager = (BlobStoreManager)ValdelixSettings.getContext().getSystemService(Context.BLOB_STORE_SERVICE);
    	LogUtils.debug("[COMMON JSON FILE] RSTEP 2");
    	if (blobStoreManager == null) {
			_commonJsonData = null;
			return;
    	}
    	LogUtils.debug("[COMMON JSON FILE] RSTEP 3");
    	if (_sessionId == 0) {
			try {
				BlobHandle blobHandle = BlobHandle.createWithSha256(getHashByteSHA256(_commonJsonFilename), _commonJsonLabel, 0, _commonJsonTag);
				_sessionId = blobStoreManager.createSession(blobHandle);
			} catch (Exception e) {
				_commonJsonData = null;
				return;
			}
    	}

    	LogUtils.debug("[COMMON JSON FILE] RSTEP 4");
    	BlobStoreManager.Session session;
    	try {
			session = blobStoreManager.openSession(_sessionId);
	    	LogUtils.debug("[COMMON JSON FILE] RSTEP 5");
		} catch (Exception e) {
			_commonJsonData = null;
	    	LogUtils.debug("[COMMON JSON FILE] RSTEP 6");
			return;
		}
    	LogUtils.debug("[COMMON JSON FILE] RSTEP 7");
    	InputStream in;
        try {
        	in = new ParcelFileDescriptor.AutoCloseInputStream(session.openRead());
		} catch (Exception e) {
			_commonJsonData = null;
	    	LogUtils.debug("[COMMON JSON FILE] RSTEP 8");
			return;
		}
        try {
        	byte[] buf = in.readAllBytes();
        	String jsonString = new String(buf);
			LogUtils.debug("[COMMON JSON FILE] finish = " + jsonString);
			_commonJsonData = new JSONObject(jsonString);
			_modifiedTime = System.currentTimeMillis();
	    	LogUtils.debug("[COMMON JSON FILE] RSTEP 9");
			session.close();
		} catch (Exception e) {
			_commonJsonData = null;
	    	LogUtils.debug("[COMMON JSON FILE] RSTEP 10");
		}
    }

    private static void writeJsonToBlob() {
    	LogUtils.debug("[COMMON JSON FILE] writeJsonToBlob");

    	LogUtils.debug("[COMMON JSON FILE] WSTEP 1");
    	BlobStoreManager blobStoreManager = (BlobStoreManager)ValdelixSettings.getContext().getSystemService(Context.BLOB_STORE_SERVICE);
    	LogUtils.debug("[COMMON JSON FILE] WSTEP 2");
    	if (blobStoreManager == null) {
			return;
    	}
    	LogUtils.debug("[COMMON JSON FILE] WSTEP 3");
    	if (_sessionId == 0) {
			try {
				BlobHandle blobHandle = BlobHandle.createWithSha256(getHashByteSHA256(_commonJsonFilename), _commonJsonLabel, 0, _commonJsonTag);
				_sessionId = blobStoreManager.createSession(blobHandle);
			} catch (Exception e) {
				return;
			}
    	}

    	LogUtils.debug("[COMMON JSON FILE] WSTEP 4");
    	BlobStoreManager.Session session;
    	try {
			session = blobStoreManager.openSession(_sessionId);
	    	LogUtils.debug("[COMMON JSON FILE] WSTEP 5");
		} catch (Exception e) {
			LogUtils.debug("[COMMON JSON FILE] WSTEP 6");
			return;
		}
    	OutputStream out;
        try {
        	out = new ParcelFileDescriptor.AutoCloseOutputStream(session.openWrite(0, 1024*64));
		} catch (Exception e) {
			LogUtils.debug("[COMMON JSON FILE] failed to open the file.");
			return;
		}
		LogUtils.debug("[COMMON JSON FILE] WSTEP 7");
        try {
			String jsonString = _commonJsonData.toString();
			out.write(jsonString.getBytes());
			_modifiedTime = System.currentTimeMillis();
			LogUtils.debug("[COMMON JSON FILE] finish = " + jsonString);
		} catch (Exception e) {
			LogUtils.debug("[COMMON JSON FILE] WSTEP 8");
		}
        try {
			session.close();
			session.allowPublicAccess();
			session.commit(ValdelixSettings.getContext().getMainExecutor(), new Consumer<Integer>() {
				@Override
                public void accept(Integer integer) {
                }
			});
			_sessionId = 0;
		} catch (Exception e) {
		}
    }

    /**
     * Early return only when data is already in memory and was loaded or saved within the
     * interval: with _modifiedTime 1,000,000 and interval 300,000, a call at 1,299,999 returns and
     * one at 1,300,000 reloads. When the field is null it always reads.
     */
    private static void readJsonFromSharedPref() {
    	LogUtils.debug("[COMMON JSON FILE] readJsonFromSharedPref");

    	if (_commonJsonData != null) {
    		// 直近で取得、設定したばかりなので、読み込まない
    		long currentTime = System.currentTimeMillis();
    		if (_modifiedTime + _modifiedTimeInterval > currentTime) {
    			LogUtils.debug("[COMMON JSON FILE] not need to update common data");
    			return;
    		}
    	}

    	LogUtils.debug("[COMMON JSON FILE] RSTEP 1");
        // A null sdkType selects SDK_VALDELIX, the same preferences writeJsonToSharedPref uses.
        String jsonString = getSharedPreferenceDataString(null, _commonJsonFilename);
        // A missing key, or no context, leaves the store empty rather than keeping stale data.
        if (jsonString == null) {
			_commonJsonData = null;
			return;
        }
        try {
			// _modifiedTime is stamped only after a successful parse, so a string that fails to
			// parse leaves the field null and the next call tries again.
			_commonJsonData = new JSONObject(jsonString);
			_modifiedTime = System.currentTimeMillis();
			LogUtils.debug("[COMMON JSON FILE] finish = " + jsonString);
		} catch (Exception e) {
			_commonJsonData = null;
	    	LogUtils.debug("[COMMON JSON FILE] RSTEP 2");
		}
    }

    /**
     * Requires _commonJsonData to be non-null, since toString is called on it;
     * putAppliIdAndClickId, its caller here, guarantees that before saving.
     */
    private static void writeJsonToSharedPref() {
    	LogUtils.debug("[COMMON JSON FILE] writeJsonToSharedPref");

		String jsonString = _commonJsonData.toString();
    	setSharedPreferenceDataString(null, _commonJsonFilename, jsonString);
		// Stamping the time here makes reads within the next five minutes use the in-memory copy
		// instead of parsing preferences again.
		_modifiedTime = System.currentTimeMillis();

		LogUtils.debug("[COMMON JSON FILE] finish = " + jsonString);
    }

    private static void removeClickIdByTimeout() {
        // 期限切れの appli_id を削除
    	if (_commonJsonData == null) return;

		long currentTime = System.currentTimeMillis();
		JSONArray datas = _commonJsonData.optJSONArray("data");
		boolean isEdited = false;
		// Walking from the end keeps removal from shifting unvisited entries: with expired entries
		// at 0 and 1, a forward loop would remove index 0, move the second to index 0, and then
		// skip it.
		for(int idx=datas.length()-1; idx>=0; idx--) {
			JSONObject data = datas.optJSONObject(idx);
			// A missing created_at reads as 0, so such an entry is treated as expired at once.
			long createdTime = data.optLong("created_at");
			// The boundary counts as expired: an entry created exactly 2,592,000,000 ms before now
			// is removed.
			if (createdTime + _clickIdLimitTime <= currentTime) {
				long appliId = data.optLong("appli_id");
				String clickID = data.optString("click_id");
				Date date = new Date(createdTime);
				// The timestamp is formatted only for the debug log line; it has no effect on
				// which entries are kept.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.JAPAN);
				LogUtils.debug(String.format("[COMMON JSON FILE] remove item : appli_id = %d, click_id = %s, created_at = %s", appliId, clickID, sdf.format(date)));
				datas.remove(idx);
				isEdited = true;
			}
		}
		if (isEdited) {
			// An emptied list nulls the whole store, so getClickIdFromAppliId returns null and the
			// next put rebuilds the container.
			if (datas.length() == 0) {
				_commonJsonData = null;
			} else {
				try {
					_commonJsonData.put("data", datas);
				} catch (JSONException e) {
				}
			}
		}
    }

    /**
     * Logs each package name with its first install time formatted in milliseconds and zone
     * offset; the list contains only the packages the PackageManager lets this app see.
     */
    public static void printInstalledPackages() {
    	PackageManager pm = ValdelixSettings.getContext().getPackageManager();
    	for (PackageInfo pInfo : pm.getInstalledPackages(0)) {
    		Date date = new Date(pInfo.firstInstallTime);
    		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.JAPAN);
    		LogUtils.debug(String.format("[PM LIST] : PackageName = %s, InstalledTime = %s", pInfo.packageName, sdf.format(date)));
    	}
    }
}
