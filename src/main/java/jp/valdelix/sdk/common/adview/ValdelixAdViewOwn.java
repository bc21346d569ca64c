package jp.valdelix.sdk.common.adview;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import jp.valdelix.sdk.analysis.AnalysisNetwork;
import jp.valdelix.sdk.common.ValdelixApiUrl;
import jp.valdelix.sdk.common.ValdelixCache;
import jp.valdelix.sdk.common.ValdelixConsts;
import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.ValdelixErrors;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.ValdelixWorks;
import jp.valdelix.sdk.common.network.ValdelixHttpClient;
import jp.valdelix.sdk.common.network.ValdelixHttpJsonResponseHandler;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.GoogleAdvertisingId;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.StorageFileManager;
import jp.valdelix.sdk.common.util.Utils;
import jp.valdelix.sdk.recommend.RecommendNetworkConsts;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state and members are static; the private constructor and the single instance returned by
 * getInstance carry no fields of their own, so every caller shares the same lists and flags.
 */
public class ValdelixAdViewOwn {

    /** L-14 Json データ保存用キー */
    public static final String L14_AD_DATA_DISPLAY_FOR_KEY = "responseaddata_L14";
    private static final boolean _debug_log_out_L14_adModel = false;
    private static final boolean _debug_log_out_L14_banner = false;
    private static final boolean _debug_log_out_L14_locationSpec = false;
    private static final boolean _debug_log_out_L14_list = false;
    private static final boolean _debug_log_out_L14_spec = false;
    private static final boolean _debug_log_out_L14_recommendInfo = false;
    private static final boolean _debug_log_out_L14_targetingInfo = false;

    /**
     * With environment value code 0 the bare key is used; any other environment puts its name and
     * a slash in front, as in <environment name>/responseaddata_L14, so each environment name gets
     * its own cache key.
     */
    public static String get_L14_AD_DATA_DISPLAY_FOR_KEY() {
        if(ValdelixSettings.getEnvironment().getValueCode() == 0) {
            return L14_AD_DATA_DISPLAY_FOR_KEY;
        }else{
            return ValdelixSettings.getEnvironment().getEnvironName() + "/" + L14_AD_DATA_DISPLAY_FOR_KEY;
        }
    }

    /** L-15 Json データ保存用キー */
    public static final String L15_AD_DATA_TEMPLATE_FOR_KEY = "templatedata_L15";
    private static final boolean _debug_log_out_L15 = false;

    /**
     * Same scheme as the L-14 key: the bare templatedata_L15 for value code 0, otherwise prefixed
     * with the environment name and a slash.
     */
    public static String get_L15_AD_DATA_TEMPLATE_FOR_KEY() {
        if(ValdelixSettings.getEnvironment().getValueCode() == 0) {
            return L15_AD_DATA_TEMPLATE_FOR_KEY;
        }else{
            return ValdelixSettings.getEnvironment().getEnvironName() + "/" + L15_AD_DATA_TEMPLATE_FOR_KEY;
        }
    }

    /** 抽選データ保存用キー */
    public static final String LOTTERY_AD_DATA_FOR_KEY = "lotteryaddatakey";

    /**
     * Shared-preferences key under which saveLotteryData stores display and frequency counts,
     * prefixed per environment in the same way as the L-14 and L-15 keys.
     */
    public static String get_LOTTERY_AD_DATA_FOR_KEY() {
        if(ValdelixSettings.getEnvironment().getValueCode() == 0) {
            return LOTTERY_AD_DATA_FOR_KEY;
        }else{
            return ValdelixSettings.getEnvironment().getEnvironName() + "/" + LOTTERY_AD_DATA_FOR_KEY;
        }
    }

    /** ビデオ広告動画コントローラー画像のベースURL */
    public static final String VIDEO_AD_UI_URL_PLAY = "media_player/play.png";
    public static final String VIDEO_AD_UI_URL_STOP = "media_player/stop.png";
    public static final String VIDEO_AD_UI_URL_SOUND_OFF = "media_player/sound_off.png";
    public static final String VIDEO_AD_UI_URL_SOUND_ON = "media_player/sound_on.png";
    public static final String VIDEO_AD_UI_URL_BACK_JA = "media_player/back_ja.png";
    public static final String VIDEO_AD_UI_URL_DL_JA = "media_player/dl_ja.png";
    public static final String VIDEO_AD_UI_URL_BACK_EN = "media_player/back_en.png";
    public static final String VIDEO_AD_UI_URL_DL_EN = "media_player/dl_en.png";
    /**
     * Mutable: getVideoParts switches BACK and DL to the _EN file paths when the device language
     * is not Japanese, and nothing in this class sets them back to the _JA paths.
     */
    public static String VIDEO_AD_UI_URL_BACK = VIDEO_AD_UI_URL_BACK_JA;
    public static String VIDEO_AD_UI_URL_DL = VIDEO_AD_UI_URL_DL_JA;

    /**
     * Relative part paths such as media_player/play.png are appended to this prefix, giving
     * <environment URL>/img/assets/media_player/play.png as the download source.
     */
    public static String get_VIDEO_AD_UI_URL_PREFIX() {
        return ValdelixSettings.getEnvironment().getURL() + "/img/assets/";
    }

    // Interstitial の動画ロード中表示されるエラーダイアログのメッセージ
    public static final String VIDEO_AD_UI_ERROR_TEXT_JA = "通信エラーが発生しました。\n\n\n電波が良いところでお試しください。";
    public static final String VIDEO_AD_UI_ERROR_TEXT_EN = "An error occurred\n\n\nduring video playback.";
    /**
     * getVideoParts replaces this with the English text under the same language check that
     * switches the player buttons.
     */
    public static String VIDEO_AD_UI_ERROR_TEXT = VIDEO_AD_UI_ERROR_TEXT_JA;

    /************** 抽選データ ***************/
    /** L-14,L-15データ 保存期間 */
    private static long _cacheExpireTerm = 259200L;

    // 共通
    private static final List<OwnParseList> OwnList = new ArrayList<>();
    /**
     * Filled only by AdJsonParseL14; each entry maps one ad_model and ad_location pair to an
     * ad_type, which getAdType looks up.
     */
    private static final List<OwnParseAdModel> OwnAdModel = new ArrayList<>();
    /**
     * Per-ad interstitial settings keyed by ad_id_to; LotteryDownloadAdData sorts this list in
     * place by ascending priority.
     */
    private static final List<OwnParseSpec> OwnSpec = new ArrayList<>();

    // バナー抽選用
    private static final List<OwnParseBannerDisplayStatus> OwnBanner = new ArrayList<>();
    // インタースティシャル抽選用
    private static final List<OwnParseLocationSpec> OwnLocationSpec = new ArrayList<>();

    /**
     * Parsed in place on each L-14 parse; a non-zero use_rate_flg selects the rate-weighted
     * lottery in the open methods.
     */
    private static final OwnParseRecommendInfo OwnRecommend = new OwnParseRecommendInfo();
    /**
     * Its targeting_flg, find_flg, display_flg and level ratings steer getAdDisplayStatus,
     * getExternalAdDisplayStatus and the choice of lottery; its fields keep earlier values when a
     * later L-14 lacks their keys.
     */
    private static final OwnParseTargetingInfo OwnTargeting = new OwnParseTargetingInfo();

    /**
     * Results of the latest lottery per ad type: the lotteries clear and refill them, and
     * sendAdAreaDisplayData, getMovieQuery and the interstitial senders read them afterwards by
     * index.
     */
    private static final List<OwnParseList> ad_type_2_list = new ArrayList<>();
    private static final List<OwnParseList> ad_type_3_list = new ArrayList<>();
    private static final List<OwnParseList> ad_type_5_list = new ArrayList<>();

    /**
     * Parallel to ad_type_5_list: entry i is the spec matched to ad i, or null when no spec has
     * that ad id.
     */
    private static final List<OwnParseSpec> ad_type_5_spec = new ArrayList<>();

    /**
     * Scans every entry and keeps the status of the last one whose ad_model matches, so entries
     * (5, status 1) then (5, status 0) give 0 for model 5; no match also gives 0, which every open
     * method treats as display off.
     */
    public static int getBannerDisplayStatus(int ad_model) {
        int status = 0;
        for (int i = 0; i < OwnBanner.size(); i++) {
            if (OwnBanner.get(i).getAdMode() == ad_model) {
                status = OwnBanner.get(i).getAdStatus(ad_model);
            }
        }

        return status;
    }

    /**
     * Each OwnParseAdModel returns -1 unless both ad_model and ad_location match; the last match
     * wins, and no match leaves 0, which the open methods treat as no ad for this place.
     */
    public static int getAdType(int ad_model, String ad_location) {
        int ad_type = 0;
        for (int i = 0; i < OwnAdModel.size(); i++) {
            int list_ad_type = OwnAdModel.get(i).getAdType(ad_model, ad_location);
            if (list_ad_type != -1) ad_type = list_ad_type;
        }

        return ad_type;
    }

    // テンプレートファイル取得用データ (L-15)
    private static final List<OwnParseUrl> OwnUrl = new ArrayList<>();

    // インプレッションAPIで使用するインプレッションIDを管理する
    private static String impression_id = null;

    /** L-14 L-15 データ解析済みフラグ */
    private static boolean initialize = false;
    /**
     * initialize_L14 and initialize_L15 make each parser run once; clearAllData lowers both, and a
     * JSONException during a parse lowers that parser's flag so a later call can retry.
     */
    private static boolean initialize_L14 = false;
    private static boolean initialize_L15 = false;

    /**
     * Top-level L-14 values: ad_id goes into every target URL as ad_id_from, and NS, self and
     * country_code fill the [[NS]], [[SELF]] and [[COUNTRY_CODE]] template placeholders.
     */
    private static String ad_id = "";
    private static String NS = "";
    private static String self = "";
    private static String country_code = "";
    /**
     * Kept as the raw string from L-14; AdJsonParseL14 converts it with Long.parseLong into
     * _cacheExpireTerm.
     */
    private static String update_term_format_second = "";

    /** 抽選結果保持フラグ */
    // L-14のtargeting_infoパラメタ
    private static boolean activeUserFlg = true;
    // L-14のtargeting_infoパラメタがあっているか
    private static boolean targetingParametersIsEnough = false;

    // ValdelixAdViewOwn singletonインスタンス
    private static final ValdelixAdViewOwn instance = new ValdelixAdViewOwn();

    public static ValdelixAdViewOwn getInstance() {
        return instance;
    }

    private ValdelixAdViewOwn() {
    }

    /**
     * The only setter of the flag that loadLotteryData checks; clearAllData lowers it again.
     */
    public static void setInitialized() {
        initialize = true;
    }

    /**
     * loadLotteryData restores saved counts only while this returns false.
     */
    public static boolean IsInitialize() {
        return initialize;
    }

    /**
     * 解析済み広告指定データ削除 (L-14 L-15データ再読み込み前に実行)
     */
    public static void clearAllData() {

        // Only these six lists are emptied; the ad_type_2, 3 and 5 result lists, OwnRecommend,
        // OwnTargeting and the top-level L-14 strings keep their values until a later lottery or
        // parse overwrites them.
        OwnList.clear();
        OwnAdModel.clear();
        OwnSpec.clear();
        OwnBanner.clear();
        OwnUrl.clear();
        OwnLocationSpec.clear();

        // Deletes the contents of StorageFileManager.getCacheDir() but keeps the folder itself, as
        // deleteFolder does for any path.
        deleteAllAdFile();

        // Lowering both parse flags lets AdJsonParseL14 and AdjsonparseL15 parse again; with the
        // flags still set they would answer onSuccess(null) and the emptied lists would stay
        // empty.
        initialize = false;
        initialize_L14 = false;
        initialize_L15 = false;
    }

    /**
     * L-14 L-15 Json データ削除
     */
    public static void removeJsonCache() {
        // Removes only the current environment's cached JSON; the parsed lists in memory and the
        // downloaded files are left as they are.
        ValdelixCache.removeCache(get_L14_AD_DATA_DISPLAY_FOR_KEY());
        ValdelixCache.removeCache(get_L15_AD_DATA_TEMPLATE_FOR_KEY());
    }

    /**
     * 広告ファイルフォルダ丸ごと削除
     */
    public static void deleteAllAdFile() {
        // deleteFolder removes files and subfolders under the given path but not the path itself.
        deleteFolder(StorageFileManager.getCacheDir());
    }

    /**
     * ローカルリソースフォルダ丸ごと削除
     */
    public static void deleteAllResource() {
        // The path is the cache-directory string with res/ appended directly, so only that
        // subfolder's contents are removed.
        deleteFolder(StorageFileManager.getCacheDir() + "res/");
    }


    /**
     * 自社広告 広告指定.Json解析・保存・DL処理 JSON:L-14
     *
     * @param jsonObject
     */
    public static void AdJsonParseL14(JSONObject jsonObject, ValdelixNetworkHandler nwHandler) {
        // A null object fails at once without touching initialize_L14, so a later non-null call
        // still parses.
        if (jsonObject == null) {
            LogUtils.debug("########## Error : parase L-14 jsonObject is null. ##########");
            nwHandler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_ADNATIVE_JSON_ERROR));
            return;
        } else {
            // A call after a successful or running parse reports onSuccess(null) instead of the
            // JSON, so callers must accept a null result on success.
            if (initialize_L14) {
                LogUtils.debug("########## parase L-14 jsonObject is parsed. ##########");
                nwHandler.onSuccess(null);
                return;
            } else {
                // 1回のみ解析有効
                initialize_L14 = true;
            }
        }

        try {
            LogUtils.debug("########## parase L-14 jsonObject start. ##########");

            // Top-level strings are optional; a missing key keeps the value from an earlier parse
            // rather than clearing it.
            if (jsonObject.has("ad_id")) ad_id = jsonObject.getString("ad_id");
            if (jsonObject.has("NS")) NS = jsonObject.getString("NS");
            if (jsonObject.has("self")) self = jsonObject.getString("self");
            if (jsonObject.has("country_code")) country_code = jsonObject.getString("country_code");
            if (jsonObject.has("update_term_format_second"))
                update_term_format_second = jsonObject.getString("update_term_format_second");

            LogUtils.debug("########## parase L-14 update_term_format_second: " + update_term_format_second);

            // キャッシュ保存期間（秒単位）
            if(!TextUtils.isEmpty(update_term_format_second)) {
                LogUtils.debug("########## CACHE TERM IN SECOND: " + update_term_format_second);
                // A non-numeric value makes Long.parseLong throw NumberFormatException, which the
                // JSONException catch below does not cover, so it reaches the caller with
                // initialize_L14 already set.
                _cacheExpireTerm = Long.parseLong(update_term_format_second);
                StorageFileManager.setCacheExpireTerm(_cacheExpireTerm);
            }

            // JSONキャッシュ保存
            ValdelixCache.setCache(get_L14_AD_DATA_DISPLAY_FOR_KEY(), jsonObject, _cacheExpireTerm);

            // The JSON was cached just above, before any list is parsed; from here on a missing
            // list, object or array throws JSONException and the catch discards everything parsed
            // so far.
            JSONArray listArray = jsonObject.getJSONArray("list");
            LogUtils.debug("--------------------- list jsonObject ---------------------");
            for (int i = 0; i < listArray.length(); i++) {
                OwnParseList ownParseList = new OwnParseList();
                // Entries whose parseJson returns false, such as list items without an
                // external_ad_disp_mng object, are dropped while the others are kept.
                if (ownParseList.parseJson(listArray.getJSONObject(i))) {
                    OwnList.add(ownParseList);
                }
            }

            JSONArray adModelArray = jsonObject.getJSONArray("ad_model_setting_list");
            LogUtils.debug("--------------------- admodel jsonObject ---------------------");
            for (int i = 0; i < adModelArray.length(); i++) {
                OwnParseAdModel adModel = new OwnParseAdModel();
                if (adModel.parseJson(adModelArray.getJSONObject(i))) {
                    OwnAdModel.add(adModel);
                }
            }

            // interstitial_spec_list must hold both the ad_display_spec and the
            // ad_location_display_spec arrays; either one missing fails the whole parse.
            JSONObject specJsonObject = jsonObject.getJSONObject("interstitial_spec_list");

            LogUtils.debug("--------------------- spec jsonObject ---------------------");
            JSONArray specArray = specJsonObject.getJSONArray("ad_display_spec");
            for (int i = 0; i < specArray.length(); i++) {
                OwnParseSpec ownParseSpec = new OwnParseSpec();
                if (ownParseSpec.parseJson(specArray.getJSONObject(i))) {
                    OwnSpec.add(ownParseSpec);
                }
            }

            LogUtils.debug("--------------------- location spec jsonObject ---------------------");
            JSONArray locationSpecArray = specJsonObject.getJSONArray("ad_location_display_spec");
            for (int i = 0; i < locationSpecArray.length(); i++) {
                OwnParseLocationSpec ownParseLocationSpec = new OwnParseLocationSpec();
                if (ownParseLocationSpec.parseJson(locationSpecArray.getJSONObject(i))) {
                    OwnLocationSpec.add(ownParseLocationSpec);
                }
            }

            LogUtils.debug("--------------------- recommend_info jsonObject ---------------------");
            // recommend_info and targeting_info must exist as objects, but the boolean results of
            // their parseJson calls are not checked, so a bad value inside them does not stop the
            // L-14 parse.
            JSONObject recommendInfoObject = jsonObject.getJSONObject("recommend_info");
            OwnRecommend.parseJson(recommendInfoObject);

            LogUtils.debug("--------------------- targeting_info jsonObject ---------------------");
            JSONObject targetingInfoObject = jsonObject.getJSONObject("targeting_info");
            OwnTargeting.parseJson(targetingInfoObject);

            // These entries feed getBannerDisplayStatus, which gates every open method by
            // ad_model.
            JSONArray displayStatusArray = jsonObject.getJSONArray("banner_display_status_list");
            LogUtils.debug("--------------------- banner jsonObject ---------------------");
            for (int i = 0; i < displayStatusArray.length(); i++) {
                OwnParseBannerDisplayStatus ownParseBannerDisplayStatus = new OwnParseBannerDisplayStatus();
                if (ownParseBannerDisplayStatus.parseJson(displayStatusArray.getJSONObject(i))) {
                    OwnBanner.add(ownParseBannerDisplayStatus);
                }
            }

            LogUtils.debug("########## parase L-14 jsonObject end. ##########");

            // GETALL抽選済み広告データダウンロード
            LotteryDownloadAdData();

            // onSuccess follows the creative download requests made by LotteryDownloadAdData,
            // which also sorts OwnSpec by ascending priority as a side effect.
            nwHandler.onSuccess(jsonObject);

        } catch (JSONException e) {
            LogUtils.debug("########## Error : parase L-14 jsonObject error. ##########");
            LogUtils.printStackTrace(e);
            // clearAllData empties the lists, deletes the cache folder contents and lowers
            // initialize_L14, so a later call can parse a corrected JSON from scratch.
            clearAllData();
            nwHandler.onFailure(e);
        }
    }

    /**
     * 自社広告 HTMLテンプレート.Json解析・保存・DL処理 JSON:L-15
     *
     * @param jsonObject
     */
    public static void AdjsonparseL15(JSONObject jsonObject, ValdelixNetworkHandler nwHandler) {
        // Unlike L-14, this caches the JSON before the try and with whatever _cacheExpireTerm
        // holds, which is the L-14 term only if L-14 was parsed first.
        LogUtils.debug("########## parase L-15 jsonObject start. ##########");
        if (jsonObject == null) {
            LogUtils.debug("########## Error : parase L-15 jsonObject is null. ##########");
            nwHandler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_ADNATIVE_JSON_ERROR));
            return;
        } else {
            // As with L-14, a repeated call answers onSuccess(null) instead of the JSON.
            if (initialize_L15) {
                LogUtils.debug("########## parase L-15 jsonObject is parsed. ##########");
                nwHandler.onSuccess(null);
                return;
            } else {
                // 1回のみ解析有効
                initialize_L15 = true;
            }
        }

        // JSONキャッシュ保存
        ValdelixCache.setCache(get_L15_AD_DATA_TEMPLATE_FOR_KEY(), jsonObject, _cacheExpireTerm);

        try {
            // toString(4) pretty-prints with four-space indentation for the log only.
            LogUtils.debug("########## L-15 json : " + jsonObject.toString(4));

            JSONArray listArray = jsonObject.getJSONArray("list");
            for (int i = 0; i < listArray.length(); i++) {
                OwnParseUrl ownParseUrl = new OwnParseUrl();
                // Each parsed entry starts in NOT_DOWNLOAD; getTemplateFiles later requests every
                // entry in this list.
                if (ownParseUrl.parseJson(listArray.getJSONObject(i))) {
                    OwnUrl.add(ownParseUrl);
                }
            }

            LogUtils.debug("########## parse L-15 jsonObject end. ##########");

            nwHandler.onSuccess(jsonObject);

        } catch (JSONException e) {
            LogUtils.debug("########## Error : parse L-15 jsonObject error. ##########");
            LogUtils.printStackTrace(e);
            nwHandler.onFailure(e);
            // The flag is lowered after onFailure so a later call can parse again; entries already
            // added to OwnUrl before the error stay in the list.
            initialize_L15 = false;
        }
    }

    /**
     * HTMLテンプレートファイルダウンロード
     */
    public static void getTemplateFiles() {
        // There is nothing to fetch until AdjsonparseL15 has filled OwnUrl.
        if (OwnUrl.size() <= 0) {
            LogUtils.debug("########## no parse L-15 data. ##########");
            return;
        }
        for (int i = 0; i < OwnUrl.size(); i++) {
            getTemplateFile(OwnUrl.get(i));
        }
    }

    /**
     * 指定HTMLテンプレートファイルダウンロード
     */
    public static void getTemplateFile(final OwnParseUrl ownParseUrl) {
        // Serves templates, movies, posters and player parts alike; Initialize runs before every
        // request, and if no instance results the request is dropped and the entry's status stays
        // as it was.
        StorageFileManager.Initialize();
        if (StorageFileManager.getInstance() == null) {
            LogUtils.debug("########## StorageFileManager not Initialize. ##########");
            return;
        }

        // A null path skips this check and goes on to the download; a non-null path must resolve
        // strictly inside the cache directory, as isInCacheDir decides.
        if (ownParseUrl.getPath() != null && !isInCacheDir(ownParseUrl.getPath())) {
            LogUtils.debug("########## getTemplateFile invalid path : " + ownParseUrl.getPath() + " ##########");
            return;
        }

        // Only NOT_DOWNLOAD entries proceed, so an OwnUrl entry already downloading or downloaded
        // is not fetched twice; callers that build a new OwnParseUrl each time, like getMovieData,
        // get no such deduplication.
        if (ownParseUrl.GetDownloadStatus() != OwnParseUrl.DlStatus.NOT_DOWNLOAD) {
            LogUtils.debug("########## getTemplateFile Status" + ownParseUrl.GetDownloadStatus().GetStatus() + " . ##########");
            return;
        }
        // Marked before the request, so a second call during the download stops at the status
        // check above.
        ownParseUrl.SetDownloadStatus(OwnParseUrl.DlStatus.NOW_DOWNLOAD);

        StorageFileManager.getFile(ownParseUrl.getUrl(), ownParseUrl.getPath(), new StorageFileManager.StorageManagerHandler() {
            @Override
            public void onFinished(String url, String filePath) {
                LogUtils.debug("getFile OK URL : " + url);
                LogUtils.debug("getFile OK LOCAL : " + filePath);

                ownParseUrl.SetDownloadStatus(OwnParseUrl.DlStatus.DOWNLOADED);
            }

            @Override
            public void onFailed(String url, Exception excepton) {
                LogUtils.debug("getFile Failed : " + url);

                // Going back to NOT_DOWNLOAD lets the next getTemplateFiles call retry this entry.
                ownParseUrl.SetDownloadStatus(OwnParseUrl.DlStatus.NOT_DOWNLOAD);
            }
        });
    }

    /**
     * キャッシュフォルダ配下のパスか判定
     */
    private static boolean isInCacheDir(String relativePath) {
        // A null path is rejected outright.
        if (relativePath == null) return false;
        try {
            // Both paths are made canonical, which resolves .. segments and symbolic links, before
            // they are compared.
            File base = new File(StorageFileManager.getCacheDirPath()).getCanonicalFile();
            File target = new File(base, relativePath).getCanonicalFile();
            // Requiring the base path plus a separator as prefix keeps out the base itself and its
            // siblings: with base /data/c, res/a.png gives /data/c/res/a.png and passes, ../x
            // gives /data/x and an empty path gives /data/c, both rejected, and ../cc/x gives
            // /data/cc/x, which lacks the prefix /data/c/.
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            LogUtils.printStackTrace(e);
            // A path that cannot be made canonical counts as outside.
            return false;
        }
    }

    /**
     * ＤＬ済みテンプレートファイルにリンクURLを記述
     */
    public static void ReplaceTemplateFile(String template_file_name, String target_url, ValdelixConsts.AdVerticalAlign adVerticalAlign, int adModel, String adLocation) {

        // Reads <cache>/<name>; when that file is missing or the name does not end in html,
        // nothing is read or written and the method returns without any signal.
        File file = new File(StorageFileManager.getCacheDirPath() + "/" + template_file_name);
        String strAllString = "";
        if (file.exists()) {
            if (template_file_name.endsWith("html")) {
                try {
                    FileInputStream fis = new FileInputStream(file);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
                    final StringBuilder stringBuilder = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Lines are re-joined with CRLF, so LF-only line ends in the source become
                        // CRLF and the copy always ends with one.
                        stringBuilder.append(line).append("\r\n");
                    }
                    reader.close();
                    fis.close();
                    strAllString = stringBuilder.toString();

                    // テンプレート内のプレースホルダを置換
                    strAllString = strAllString.replaceAll("\\[\\[SDK_PATH\\]\\]", "file://" + StorageFileManager.getCacheDirPath());

                    // These placeholders are matched as regular expressions with escaped brackets,
                    // and replaceAll also reads dollar signs and backslashes in its replacement as
                    // group references and escapes.
                    strAllString = strAllString.replaceAll("\\[\\[BASE_URL\\]\\]", ValdelixSettings.getEnvironment().getURL());

                    if (target_url != null) {
                        // Line breaks inside the ads JSON are first unified to LF, then each LF
                        // becomes the two characters backslash and n; a CR LF pair therefore ends
                        // up as backslash-n, keeping the JSON on one line inside the template.
                        target_url = target_url.replaceAll("(\r\n|\r|\n)", "\n");
                        target_url = target_url.replaceAll("[\n\r]", "\\\\n");
                        // String.replace takes the replacement literally, so the backslashes from
                        // the step above and from JSON escaping reach the template unchanged,
                        // where replaceAll would treat them as escapes.
                        strAllString = strAllString.replace("[[SDK_APPS]]", target_url);
                    }

                    // A null alignment is rendered as CENTER, whose value is 1.
                    if (adVerticalAlign != null) {
                        // 縦位置指定があったらそちらを適用
                        strAllString = strAllString.replaceAll("\\[\\[VARTICAL_ALIGN\\]\\]", String.valueOf(adVerticalAlign.getAlign()));
                    } else {
                        // 縦位置指定がない場合はCenter扱い
                        strAllString = strAllString.replaceAll("\\[\\[VARTICAL_ALIGN\\]\\]", String.valueOf(ValdelixConsts.AdVerticalAlign.CENTER.getAlign()));
                    }

                    // RELEASE gives release and DEVELOP gives develop; every other environment
                    // starts as sandbox, and STAGING is then overridden to staging just below.
                    String apiEnv;
                    if(ValdelixSettings.getEnvironment() == ValdelixConsts.Environment.RELEASE) {
                        apiEnv = "release";
                    }else if(ValdelixSettings.getEnvironment() == ValdelixConsts.Environment.DEVELOP){
                        apiEnv = "develop";
                    }else {
                        apiEnv = "sandbox";
                    }
                    // 環境情報
                    if(ValdelixSettings.getEnvironment() == ValdelixConsts.Environment.STAGING){
                        apiEnv = "staging";
                    }
                    strAllString = strAllString.replaceAll("\\[\\[APPLILINK_ENV\\]\\]", apiEnv);
                    // The remaining placeholders take the L-14 top-level values, the impression id
                    // left by the latest CreateTargetURL call, and this request's ad model and
                    // location; COUNTRY_CODE, NS, AD_LOCATION and SELF use literal replace.
                    strAllString = strAllString.replace("[[COUNTRY_CODE]]", country_code);
                    strAllString = strAllString.replaceAll("\\[\\[IMPRESSION_ID\\]\\]", impression_id);
                    strAllString = strAllString.replace("[[NS]]", NS);
                    strAllString = strAllString.replaceAll("\\[\\[AD_MODEL\\]\\]", String.valueOf(adModel));
                    strAllString = strAllString.replace("[[AD_LOCATION]]", adLocation);
                    strAllString = strAllString.replace("[[SELF]]", self);

                    try {
                        // The filled copy goes to the same folder under a leading underscore, so
                        // the downloaded template itself is never modified and can be filled again
                        // on every request.
                        String r_file = StorageFileManager.getCacheDirPath() + "/_" + template_file_name;
                        File r_fileObj = new File(r_file);
                        // An older filled copy is deleted before the new one is written.
                        if (r_fileObj.exists()) {
                            r_fileObj.delete();
                        }

                        FileOutputStream fos = new FileOutputStream(r_file);

                        // OutputStreamWriter without a charset uses the platform default, the same
                        // default the InputStreamReader above used for reading.
                        OutputStreamWriter out = new OutputStreamWriter(fos);
                        out.write(strAllString);
                        out.flush();
                        out.close();

                        // The media scan runs only in StorageFileManager debug mode, and its
                        // completion callback does nothing.
                        if(StorageFileManager.IsDebug()) MediaScannerConnection.scanFile(ValdelixSettings.getContext(), new String[]{r_file}, null, new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {

                            }
                        });

                        LogUtils.debug("Template size : " + strAllString.length());
                        LogUtils.debug("Template Replace ok : " + r_file);


                    } catch (FileNotFoundException e) {
                        // Write errors are only logged; the caller still builds the path to the
                        // underscore copy, which may then not exist.
                        LogUtils.debug("########## Replace Write Error : File Not Found. ##########");
                        LogUtils.printStackTrace(e);
                    } catch (IOException e) {
                        LogUtils.debug("########## Replace Write Error : File IO Error. ##########");
                        LogUtils.printStackTrace(e);
                    }

                } catch (FileNotFoundException e) {
                    LogUtils.debug("########## Replace Error : File Not Found. ##########");
                    LogUtils.printStackTrace(e);
                } catch (IOException e) {
                    LogUtils.debug("########## Replace Error : File IO Error. ##########");
                    LogUtils.printStackTrace(e);
                }
            }
        }
    }

    /**
     * 取得済みデータが有効期限を過ぎているか判断し、削除
     */
    public static void RemoveExpiredData() {
        // No date is compared here: the call empties all parsed data and the cache folder contents
        // unconditionally, exactly as clearAllData does.
        clearAllData();
    }


    /**
     * 広告抽選し、広告データを保存・GETALL用としてダウンロード
     */
    public static void LotteryDownloadAdData() {

        // DLlist and DLname stay parallel: index k holds a URL in one and the file name it is
        // saved under in the other.
        List<String> DLlist = new ArrayList<>();
        List<String> DLname = new ArrayList<>();

        // 配信優先度でソート
        if (OwnSpec.size() > 1) Collections.sort(OwnSpec, new OwnParseSpecComparator());

        // The sort above reorders OwnSpec itself by ascending priority; later loops that keep the
        // last spec matching an ad id therefore end up with that ad's highest-priority spec.
        for (int i = 0; i < OwnList.size(); i++) {

            String[] urlArray = null;
            String[] nameArray = null;

            // Only banner, interstitial and icon entries are considered; each contributes the URL
            // list for its type together with the file names parseJson derived from those URLs.
            if (OwnList.get(i).getAdType() == ValdelixConsts.AdType.BANNER.getType()) {
                if (OwnList.get(i).banner_url_list != null) {
                    urlArray = OwnList.get(i).banner_url_list.clone();
                    nameArray = OwnList.get(i).banner_name_list.clone();
                }
            } else if (OwnList.get(i).getAdType() == ValdelixConsts.AdType.INTERSTITIAL.getType()) {
                if (OwnList.get(i).interstitial_banner_url_list != null) {
                    urlArray = OwnList.get(i).interstitial_banner_url_list.clone();
                    nameArray = OwnList.get(i).interstitial_banner_name_list.clone();
                }
            } else if (OwnList.get(i).getAdType() == ValdelixConsts.AdType.ICON.getType()) {
                if (OwnList.get(i).banner_icon_url_list != null) {
                    urlArray = OwnList.get(i).banner_icon_url_list.clone();
                    nameArray = OwnList.get(i).banner_icon_name_list.clone();
                }
            } else {
                continue;
            }

            // checkPublication(true) only checks the date window, since an installed app still
            // yields true; entries without a URL list for their type are skipped.
            if (!OwnList.get(i).checkPublication(true) || urlArray == null) {
                continue;
            }

            // Deduplication is by exact URL, the first occurrence keeping its name; two different
            // URLs whose last path segment is the same both map to the same res/ file name.
            for (int j = 0; j < urlArray.length; j++) {

                boolean duplicate = false;
                for (int k = 0; k < DLlist.size(); k++) {
                    if (DLlist.get(k).equals(urlArray[j])) {
                        duplicate = true;
                        break;
                    }
                }

                if (!duplicate) {
                    DLlist.add(urlArray[j]);
                    DLname.add(nameArray[j]);
                }

            }
        }

        for (int i = 0; i < DLlist.size(); i++) {
            StorageFileManager.getFile(DLlist.get(i), "res/" + DLname.get(i), new StorageFileManager.StorageManagerHandler() {

                // Success needs no action here; failures are only logged and are not retried by
                // this method.
                @Override
                public void onFinished(String url, String filePath) {
                }

                @Override
                public void onFailed(String url, Exception excepton) {
                    LogUtils.debug("getFile Failed : " + url);
                    LogUtils.printStackTrace(excepton);
                }
            });
        }
    }


    /**
     * ランディングURL生成
     *
     * @param own_list
     * @param ad_model
     * @param ad_location
     * @param display_number
     * @return
     */
    public static String CreateTargetURL(OwnParseList own_list, int ad_model, String ad_location, int display_number) {
        // Returns the empty string when URL encoding fails, since target_url is only assigned at
        // the end of the try.
        String target_url = "";

        // インプレッション-ID新規作成
        generateImpressionId();

        // The new impression id is created before anything else, so this URL, the template and the
        // impression log carry the same id unless another CreateTargetURL call intervenes; with
        // several ads per template, the last ad's id is the one that remains.
        try {
            // デフォルトURL作成
            boolean installed_appli = Utils.isInstalledAppli(own_list.default_package);

            // Advertising ID取得チェック
            boolean l_target_flg = !GoogleAdvertisingId.isLimitAdTrackingEnabled() && !TextUtils.isEmpty(ValdelixSettings.getUdid());

            // l_target_flg is true only when ad tracking is not limited and a UDID is set; it
            // picks the non-UNKNOWN endpoints and, when false, adds the country, user and UA
            // parameters below.
            StringBuilder urlBuilder = new StringBuilder();

            // 第一引数ＵＲＬ作成
            String main_url = "";
            // main_url starts the target app when it is installed and registers the click when it
            // is not; sub_url is always a click-log endpoint.
            if (installed_appli) {
                // インストール済みの場合は起動用ＵＲＬ
                if(l_target_flg){
                    main_url += ValdelixApiUrl.URL.RECOMMEND_L6_APP_START_APP.getUrl();
                }else {
                    main_url += ValdelixApiUrl.URL.RECOMMEND_L6_UNKNOWN_APP_START_APP.getUrl();
                }
            } else {
                // インストールされていない場合は登録ＵＲＬ
                if(l_target_flg){
                    main_url += ValdelixApiUrl.URL.RECOMMEND_L5_APP_CLICK_REGIST.getUrl();
                }else {
                    main_url += ValdelixApiUrl.URL.RECOMMEND_L5_UNKNOWN_APP_CLICK_REGIST.getUrl();
                }
            }

            // 第二引数ＵＲＬ作成
            String sub_url;
            if (l_target_flg) {
                sub_url = ValdelixApiUrl.URL.ANALYSIS_AN3_CLICK_REGIST.getUrl();
            } else {
                sub_url = ValdelixApiUrl.URL.ANALYSIS_AN3_UNKNOWN_CLICK_REGIST.getUrl();
            }

            // ad_id_from
            urlBuilder.append("&ad_id_from=");
            // Values are appended raw, without per-value encoding; the whole parameter string is
            // encoded once at the end.
            urlBuilder.append(ad_id);
            // ad_id_to
            urlBuilder.append("&ad_id_to=");
            urlBuilder.append(own_list.ad_id);
            // is_sdk
            urlBuilder.append("&is_sdk=1");
            // ad_type
            urlBuilder.append("&ad_type=");
            urlBuilder.append(own_list.ad_type);
            // ad_model
            urlBuilder.append("&ad_model=");
            urlBuilder.append(ad_model);
            // system
            urlBuilder.append("&system=ad");
            // impression_id
            urlBuilder.append("&impression_id=");
            urlBuilder.append(impression_id);
            // ad_location
            urlBuilder.append("&ad_location=");
            urlBuilder.append(ad_location);

            // appli_id_to
            urlBuilder.append("&appli_id_to=");
            urlBuilder.append(own_list.appli_id);

            // Advertising ID取得できなかった場合は補足情報を付与
            if (!l_target_flg) {
                // country_code
                urlBuilder.append("&country_code=");
                urlBuilder.append(ValdelixSettings.getNewCountryCode());
                // user_id
                urlBuilder.append("&user_id=");
                urlBuilder.append(ValdelixSettings.getUserId());
            }

            // creative_id
            String creative_id = null;
            // creative_id is the banner name for type 2, the icon name for type 3 and the
            // interstitial name otherwise; getJSONData sets these from its random pick just before
            // calling here, so the id names the image used in the same ad JSON.
            if (own_list.ad_type == 2) creative_id = own_list.banner_name;
            else if (own_list.ad_type == 3) creative_id = own_list.banner_icon_name;
            else creative_id = own_list.interstitial_banner_name;

            urlBuilder.append("&creative_id=");
            urlBuilder.append(creative_id);

            // display_number
            urlBuilder.append("&display_number=");
            urlBuilder.append(display_number);

            // インセンティブ情報
            urlBuilder.append("&incentive_type=");
            urlBuilder.append(own_list.incentive_type);

            /*
             * case 1 インストール済み
             * case 2 未インストール
             */
            if (installed_appli) {
                urlBuilder.append("&install_flg=");
                urlBuilder.append("1");
            } else {
                urlBuilder.append("&install_flg=");
                urlBuilder.append("0");
            }

            // default_package
            urlBuilder.append("&default_package=");
            urlBuilder.append(own_list.default_package);

            if (!l_target_flg) {
                // UA parameters are added only without an Advertising ID; null names or values are
                // skipped, and HashMap iteration leaves their order unspecified.
                HashMap<String, String> parameterList = ValdelixSettings.getUaParamsGET();
                if (parameterList != null) {
                    Iterator<String> it = parameterList.keySet().iterator();
                    while (it.hasNext()) {
                        String name = it.next();
                        if (name != null && parameterList.get(name) != null) {
                            urlBuilder.append("&");
                            urlBuilder.append(name);
                            urlBuilder.append("=");
                            urlBuilder.append(parameterList.get(name));
                        }
                    }
                }
            }

            // パラメータはサブURLに続けてエンコードして付与
            target_url = "valdelix://ext-app:80/send?url=" + URLEncoder.encode(main_url, "UTF-8")
                    + "&suburl=" + URLEncoder.encode(sub_url, "UTF-8")
                    + URLEncoder.encode(urlBuilder.toString(), "UTF-8");

            // The parameter string begins with &, so once encoded it continues the encoded sub_url
            // value, and suburl decodes to the click-log URL followed by the parameters; ad_id A
            // and target ad 7 start that tail as %26ad_id_from%3DA%26ad_id_to%3D7.
            LogUtils.debug("Create Link URL : " + target_url);
            LogUtils.debug("Create Link MAIN : " + main_url);
            LogUtils.debug("Create Link SUB : " + sub_url);
            LogUtils.debug("Create Link PARAM : " + urlBuilder);

        } catch (UnsupportedEncodingException e) {
            LogUtils.debug("########## Error : URL Encode Error. ##########");
            LogUtils.printStackTrace(e);
        }
        return target_url;
    }

    /**
     * インプレッション-ID新規作成
     */
    public static void generateImpressionId() {
        // Every call replaces the shared impression_id read by ReplaceTemplateFile,
        // CreateTargetURL, sendAdAreaDisplayData, sendInterstitialDisplayData and getMovieQuery.
        impression_id = Utils.getImpressionId();
    }

    /**
     * L-14抽選済み広告抽選 広告枠(ビルボード・アイコン)指定
     *
     * @param ad_type      : 広告枠の種類
     * @param isWithdrawal : ターゲティング対象時の表示可否
     */
    public static List<OwnParseList> getLotteryAdData(int ad_type, boolean isWithdrawal) {

        // Returns null for an ad type outside 1 to 5, for no candidates, and for types 1, 4 and 5,
        // which draw nothing here while max is 4; only types 2 and 3 can return a list.
        List<OwnParseList> rtnList  = new ArrayList<>();
        List<OwnParseList> tmpList = new ArrayList<>();

        // 広告枠指定が1～5以外は利用しない
        if (ad_type != 2 && ad_type != 3 && ad_type != 5 && ad_type != 1 && ad_type != 4) {
            LogUtils.debug("########## Error : Not Match ad_type ");
            return null;
        }

        // L-14データから 指定広告タイプ の広告を抽出
        for (int i = 0; i < OwnList.size(); i++) {
            // With targeting_flg other than 1 every type match is taken; under targeting, banners
            // split by activeUserFlg into _targeting_disp_flg ads for active users and, when
            // isWithdrawal, _withdrawal_disp_flg ads for inactive users, and other types are taken
            // only when isWithdrawal is true.
            if (OwnList.get(i).checkPublication(true) && OwnList.get(i).getAdType() == ad_type) {
                if (OwnTargeting.getTargetingFlg() != 1) {
                    // フィルター対象ON-OFFがOFFの時は全部のデータを配列に追加
                    tmpList.add(OwnList.get(i));
                } else if (ad_type == ValdelixConsts.AdType.BANNER.getType()) {
                    // activeUserFlg is the value left by the latest getAdDisplayStatus call, so
                    // that call must come first for this branch to reflect the current request.
                    if (activeUserFlg) {
                        // アクティブユーザーの時は通常ユーザー向け広告をいれる
                        if (OwnList.get(i)._targeting_disp_flg == 1) {
                            tmpList.add(OwnList.get(i));
                        }
                    } else {
                        // 休止ユーザー向け広告 withdrawal_disp_flg = 1
                        // 抽選の挙動は同じ
                        if (isWithdrawal) {
                            if (OwnList.get(i)._withdrawal_disp_flg == 1) {
                                tmpList.add(OwnList.get(i));
                            }
                        }
                    }
                } else {
                    // バナー以外の広告タイプの場合、フィルターかける
                    if (isWithdrawal) {
                        tmpList.add(OwnList.get(i));
                    }
                }
            }
        }

        // タイプ対象の広告が無い場合
        if (tmpList.size() <= 0) {
            LogUtils.debug("########## Error : Not Match ad_type list num : ad_type = " + ad_type);
            LogUtils.debug("########## Error : Not Match ad_type list num : num = " + tmpList.size());
            return null;
        }

        Random r = new Random();
        int idxcout = 0;
        int max = 1;
        // The candidates were already filtered by type, so the first draw always matches and
        // breaks with idxcout still 0; one uniformly random ad is returned and recorded in
        // ad_type_2_list.
        if (ad_type == 2) {
            // 広告タイプがビルボードの場合はランダムに選ぶ
            // 新しいリスト初期化
            ad_type_2_list.clear();

            do {
                int ridx = r.nextInt(tmpList.size());

                LogUtils.debug("########## idxcout:= " + ridx);

                if (tmpList.get(ridx).getAdType() == ad_type) {
                    // サイズは1つ
                    rtnList.add(tmpList.get(ridx));
                    ad_type_2_list.add(tmpList.get(ridx));
                    break;
                }
            } while (++idxcout < 1000);
        } else if (ad_type == 3) {
            // アイコンは最大4枠
            max = 4;
            // アイコンで登録数が4未満の場合、登録数を最大値とする
            if (tmpList.size() < max) {
                // With two candidates max becomes 2, so both must be drawn before the loop ends.
                max = tmpList.size();
            }

            // 新しいリスト初期化
            ad_type_3_list.clear();

            //　各ID最大4個まで取得。最大数に達するか1000回抽選すると抜ける。
            //重複は許可しない。
            do {
                // Draws are uniform with replacement; a repeated ad id is not added again, so
                // filling four slots from four candidates can take many extra draws, up to 1000 in
                // total.
                int ridx = r.nextInt(tmpList.size());

                if (tmpList.get(ridx).getAdType() == ad_type) {
                    // 同じアイテムがすでにあるかチェック
                    boolean duplicateflg = false;
                    for (int i = 0; i < rtnList.size(); i++) {
                        if (rtnList.get(i).getAdId() == tmpList.get(ridx).getAdId()) {
                            duplicateflg = true;
                        }
                    }
                    if (!duplicateflg) {
                        rtnList.add(tmpList.get(ridx));
                        ad_type_3_list.add(tmpList.get(ridx));
                    }
                    // Stopping once max is reached leaves idxcout below 1000; running out of draws
                    // leaves it at exactly 1000.
                    if (rtnList.size() >= max) break;
                }
            } while (++idxcout < 1000);

            // 1000回抽選しても決まっていない場合
            if (idxcout >= 1000) {
                // 対象の広告すべてを表示
                tmpList.clear();
                ad_type_3_list.clear();
                for (int i = 0; i < tmpList.size(); i++) {
                    if (i < max) {
                        rtnList.add(tmpList.get(i));
                        ad_type_3_list.add(tmpList.get(i));
                    }
                }
            }

        } else {
            // その他の広告タイプはここでは抽選しない
            max = 4;
        }

        // For type 3 this rejects both an exhausted draw budget and a short result, so a partial
        // icon set is never returned.
        if (idxcout >= 1000 || rtnList.size() < max) {
            LogUtils.debug("########## Error : Lottery Count Over ");
            return null;
        }

        // The returned entries are the shared OwnList objects, so later getJSONData calls on them
        // change OwnList too.
        return rtnList;
    }

    /**
     * 抽選済み広告抽選 頻度指定
     * @return
     */
    public static int getLotteryInterstitialAdData() {

        // リスト初期化
        ad_type_5_list.clear();
        ad_type_5_spec.clear();

        // resultList and ad_type_5_list receive the same entries in the same order, and
        // ad_type_5_spec gets the matching spec or null at each index.
        List<ValdelixAdViewOwn.OwnParseList> resultList = new ArrayList<>();
        for (int i = 0; i < OwnList.size(); i++) {

            // Only type 5 entries inside their date window are candidates.
            if (OwnList.get(i).getAdType() != 5 || !OwnList.get(i).checkPublication(true)) {
                continue;
            }

            // 配信頻度チェック
            boolean installed_appli = false;
            for (int j = 0; j < OwnSpec.size(); j++) {
                // Every spec with this ad id is visited; the last one sets the priority and, when
                // its caps allow the current display count and installed_ad_display_flg is
                // non-zero, lets the ad show even if its app is installed.
                if (OwnList.get(i).getAdId() == OwnSpec.get(j).ad_id_to) {
                    OwnList.get(i).setPriority(OwnSpec.get(j).priority);

                    if (!OwnSpec.get(j).checkPublication(OwnList.get(i).getDisplayCnt())) {
                        LogUtils.debug("Max Display Count Over");
                    } else {
                        if (OwnSpec.get(j).getDisplayFlg() != 0) {
                            LogUtils.debug("installed Display");
                            installed_appli = true;
                        }
                    }
                }
            }

            // An ad whose app is not installed is kept whatever the spec caps say; an ad whose app
            // is installed needs the flag set in the loop above.
            if (!OwnList.get(i).checkInstall() || installed_appli) {
                resultList.add(OwnList.get(i));

                // 新しいリスト追加
                ad_type_5_list.add(OwnList.get(i));

                OwnParseSpec tmpSpec = null;
                // The spec is looked up again with the same last-match rule, so it is the one that
                // set the priority above.
                for (int j = 0; j < OwnSpec.size(); j++) {
                    if (OwnList.get(i).getAdId() == OwnSpec.get(j).ad_id_to) {
                        tmpSpec = OwnSpec.get(j);
                    }
                }
                ad_type_5_spec.add(tmpSpec);
            }
        }

        // -1 tells the caller that no interstitial qualifies; getOpenInterstitialURL then ends
        // with the parameter error.
        if (resultList.size() <= 0) {
            return -1;
        }

        int sum = 0;
        // setPriority overwrites each entry's priority with the running total, which getJSONData
        // later emits as the priority field; priorities 10, none (no spec) and 30 give totals 10,
        // 10 and 40 and a sum of 40.
        for (int i = 0; i < ad_type_5_list.size(); i++) {
            if (ad_type_5_spec.get(i) != null) {
                sum += ad_type_5_spec.get(i).priority;
            }
            // listにpriorityの累積値を格納
            ad_type_5_list.get(i).setPriority(sum);
        }

        // Without a positive total priority no ad can be drawn.
        if (sum <= 0) {
            return -1;
        }

        Random r = new Random();
        // hit lies in 0 to sum minus 1, so the top of the last range is never drawn.
        int hit = r.nextInt(sum);
        int sum_min;
        int sum_max;
        int answer = 0;
        // Entry i covers sum_max minus its own priority up to sum_max, and later entries win
        // shared edges: totals 10, 10, 40 give ranges 0 to 10, empty, and 10 to 40, so hits 0 to 9
        // pick 0 and hits 10 to 39 pick 2, matching weights 10 and 30.
        for (int i = 0; i < ad_type_5_list.size(); i++) {
            sum_max = ad_type_5_list.get(i).getPriority();
            // An ad without a spec gets an empty range, so it is never drawn.
            sum_min = sum_max + 1;
            if (ad_type_5_spec.get(i) != null) {
                sum_min = sum_max - ad_type_5_spec.get(i).priority;
            }

            if (sum_min <= hit && sum_max >= hit) {
                answer = i;
            }
        }

        if (answer >= ad_type_5_list.size()) {
            answer = ad_type_5_list.size() - 1;
        }

        // 安全策　Listの範囲切れ対応
        if (answer >= resultList.size()) {
            answer = resultList.size() - 1;
        }

        // Every OwnList entry sharing the winner's ad id has its display count raised, which the
        // spec cap check and saveLotteryData then see.
        for (int i = 0; i < OwnList.size(); i++) {
            if (OwnList.get(i).getAdId() == ad_type_5_list.get(answer).getAdId()) {
                OwnList.get(i).UpdateDisplayCnt();
            }
        }

        // The returned value indexes both ad_type_5_list and ad_type_5_spec.
        return answer;
    }

    /**
     * L-14抽選済み広告抽選 広告枠(ビルボード・アイコン)指定
     *
     * @param ad_type   : 広告枠の種類
     */
    public static List<OwnParseList> getLotteryRateAdData(int ad_type) {
        // Same type check and candidate rule as getLotteryAdData but without any targeting filter;
        // ads are weighted by (int)(rate*100).
        List<OwnParseList> tmpList = new ArrayList<>();
        List<OwnParseList> rtnList = new ArrayList<>();

        // 広告枠指定が1～5以外は利用しない
        if (ad_type != 2 && ad_type != 3 && ad_type != 5 && ad_type != 1 && ad_type != 4) {
            LogUtils.debug("########## Error : Not Match ad_type ");
            return null;
        }

        // L-14データから 指定広告タイプ の広告を抽出
        for (int i=0; i<OwnList.size(); i++) {
            if (OwnList.get(i).checkPublication(true) && OwnList.get(i).getAdType() == ad_type) {
                tmpList.add(OwnList.get(i));
            }
        }

        // タイプ対象の広告が無い場合
        if (tmpList.size() <= 0) {
            LogUtils.debug("########## Error : Not Match ad_type list num : ad_type = " + ad_type);
            LogUtils.debug("########## Error : Not Match ad_type list num : num = " + tmpList.size());
            return null;
        }

        // 最大数の値を決定(ビルボード・インタースティシャルなら1枠)
        int max = 1;

        // 抽選範囲の最大値を計算
        int maxRate = 0;
        // Rates are truncated per ad: 0.3 and 0.7 give 30 and 70 and maxRate 100, while 0.005
        // gives 0 and a NaN rate casts to 0, so such ads cannot win.
        for (int i=0; i<tmpList.size(); i++) {
            double rate = tmpList.get(i).getRate();
            maxRate += (int)(rate*100);
        }

        Random r = new Random();
        int idx = 0;
        // For type 2 the first non-negative index wins; with maxRate 0 every draw gives -1 until
        // idx reaches 1000 and the method returns null.
        if (ad_type == 2) {
            // 広告タイプがビルボードの場合はランダムに選ぶ
            // 新しいリスト初期化
            ad_type_2_list.clear();

            boolean flg = false;
            while (!flg && idx < 1000) {
                idx++;

                int idxc = getLotteryRateAdDataIndex(tmpList, r, maxRate);
                LogUtils.debug("########## c" + idxc);

                if (0 <= idxc) {
                    // サイズは1つ
                    rtnList.add(tmpList.get(idxc));

                    ad_type_2_list.add(tmpList.get(idxc));
                    flg = true;
                    break;
                }
            }
        } else if(ad_type == 5) {
            // インタースティシャルの場合
            // 新しいリスト初期化
            ad_type_5_list.clear();
            ad_type_5_spec.clear();

            // Type 5 draws a single ad and stores it with its spec at index 0, the index
            // getOpenInterstitialURL reads in its rate path.
            boolean flg = false;
            while (!flg && idx < 1000) {
                idx++;

                int idxc = getLotteryRateAdDataIndex(tmpList, r, maxRate);

                if (0 <= idxc) {
                    // サイズは1つ
                    rtnList.add(tmpList.get(idxc));

                    ad_type_5_list.add(tmpList.get(idxc));

                    OwnParseSpec ad5Spec = null;
                    // The last spec whose ad_id_to matches wins; with none a null spec is stored,
                    // and sendInterstitialDisplayData then sends no display log.
                    for (int i=0; i<OwnSpec.size(); i++) {
                        // 対象広告のベネフィットを取得
                        if (ad_type_5_list.get(0).getAdId() == OwnSpec.get(i).ad_id_to) {
                            ad5Spec = OwnSpec.get(i);
                        }
                    }

                    ad_type_5_spec.add(ad5Spec);

                    flg = true;
                    break;
                }
            }

        } else if (ad_type == 3) {
            // アイコンは最大4枠
            max = 4;
            // アイコンで登録数が4未満の場合、登録数を最大値とする
            if (tmpList.size() < max) {
                max = tmpList.size();
            }

            // 新しいリスト初期化
            ad_type_3_list.clear();

            //　各ID最大4個まで取得。最大数に達するか1000回抽選すると抜ける。
            //重複は許可しない。
            while (true) {
                // Icons are drawn without replacement: each hit is removed from tmpList and
                // maxRate recomputed, so the weights shift toward the ads still left.
                int idxc = getLotteryRateAdDataIndex(tmpList, r, maxRate);
                if (0 <= idxc) {
                    // 同じアイテムがすでにあるかチェック
                    boolean duplicateflg = false;
                    for (int i = 0; i < rtnList.size(); i++) {
                        if (rtnList.get(i).getAdId() == tmpList.get(idxc).getAdId()) {
                            duplicateflg = true;
                        }
                    }
                    if (!duplicateflg) {
                        rtnList.add(tmpList.get(idxc));

                        ad_type_3_list.add(tmpList.get(idxc));
                    }
                    // idx is raised per draw here, but not once max has been met, because the or
                    // short-circuits.
                    if (rtnList.size() >= max || ++idx >= 1000) {
                        break;
                    }
                    // 抽選後は抽選プールから削除する
                    tmpList.remove(idxc);
                    maxRate = 0;
                    for (int i=0; i<tmpList.size(); i++) {
                        double rate = tmpList.get(i).getRate();
                        maxRate += (int)(rate*100);
                    }
                    // When every remaining ad weighs 0 the loop stops early; weights 50, 30, 20
                    // and 0 with max 4 yield three icons, and the check below then returns null.
                    if (maxRate <= 0) {
                        break;
                    }
                } else if (++idx >= 1000) {
                    // 抽選できない場合も抽選回数に数える
                    break;
                }
            }
        } else {
            // その他の広告タイプはここでは抽選しない
            max = 4;
        }

        // Returns null on 1000 draws or a short result; for types 1 and 4 nothing was drawn and
        // max is 4, so the result is always null.
        if (idx >= 1000 || rtnList.size() < max) {
            LogUtils.debug("########## Error : Lottery Count Over ");
            return null;
        }

        return rtnList;
    }

    /**
     * 広告タイプに対して、振り分け抽選メソッド
     * @param candidates
     * @param r
     * @param maxRate
     */
    private static int getLotteryRateAdDataIndex(List<OwnParseList> candidates, Random r, int maxRate) {
        // Weighted pick over candidates. Each entry weighs (int)(rate*100), and maxRate must equal
        // the sum of those weights. Returns -1 only when there is nothing to draw from
        // (maxRate <= 0).
        // Because the draw is below maxRate and the running total ends at maxRate, a non-negative
        // index always comes back otherwise.
        if (maxRate <= 0)
            return -1;

        int draw = r.nextInt(maxRate);
        int count = 0;

        for (int i=0; i<candidates.size(); i++) {
            count += (int)(candidates.get(i).getRate()*100);
            LogUtils.debug("########## a" + count);
            // Example: rates 0.5 and 1.5 give weights 50 and 150 and maxRate 200. Draws 0..49 pick
            // index 0 and draws 50..199 pick index 1; an entry of weight 0 is never picked.
            if (count > draw) {
                LogUtils.debug("########## b " + draw);
                return i;
            }
        }
        return -1;
    }

    /**
     * 対象テンプレートファイル名を適用ad_type対応版取得
     *
     * @param ad_type
     * @return
     */
    public static String getTemplateFileName(int ad_type) {
        // Returns the first OwnUrl file name that passes every check, or the empty string when
        // none does.
        String template_file_name = "";


        try {
            for (int i = 0; i < OwnUrl.size(); i++) {
                // Once a name longer than one character is chosen, later entries are skipped; any
                // accepted name ends in html, so the first accepted one stays.
                if (template_file_name.length() <= 1) {
                    String fname = OwnUrl.get(i).getFileName();

                    File templateFile = new File(StorageFileManager.getCacheDirPath() + "/" + fname);

                    // The name and its underscore copy must both resolve inside the cache folder,
                    // the template must exist and end in html, and the name must contain the
                    // decimal ad type anywhere: for ad type 2 both tmpl_2.html and banner_12.html
                    // match.
                    if (fname != null && isInCacheDir(fname) && isInCacheDir("_" + fname) && templateFile.exists() && fname.endsWith("html") && fname.matches(".*" + String.valueOf(ad_type) + ".*")) {
                        template_file_name = fname;
                    }

                    LogUtils.debug("template file : " + StorageFileManager.getCacheDirPath() + "/" + fname);
                }
            }

        } catch (Exception e) {
            // Exceptions are printed and the name found so far, usually empty, is returned.
            e.printStackTrace();
        }

        if (template_file_name.length() <= 1) {
            LogUtils.debug("########## Error : Not Open Templeate File  ad_type = " + ad_type);
        }
        return template_file_name;
    }

    /**
     * 広告エリア一連の処理を行う(抽選済み広告抽選 広告枠指定、template取得、ターゲットURL生成)
     *
     * @param ad_model
     * @param ad_location
     * @param adVerticalAlign
     * @param nwHandler
     */
    public static void getOpenAdAreaUrl(final int ad_model, final String ad_location, ValdelixConsts.AdVerticalAlign adVerticalAlign, ValdelixNetworkHandler nwHandler) {

        // Every no-ad outcome below answers onSuccess with an empty string rather than onFailure.
        if (getBannerDisplayStatus(ad_model) == 0) {
            LogUtils.debug("########## Error : Not Match BannerDisplay Status. ad_model = " + ad_model);
            nwHandler.onSuccess("");
            return;
        }

        // L-14のlist内のad_typeとad_locationを照合する作業
        final int ad_type = getAdType(ad_model, ad_location);
        if (ad_type == 0) {
            LogUtils.debug("########## Error : Not Match ad_type. ad_model = " + ad_model);
            nwHandler.onSuccess("");
            return;
        }

        // 広告選択
        final List<OwnParseList> tmpList;
        // With targeting_flg 0 the plain lottery runs; any other value takes the targeting branch,
        // while getLotteryAdData itself treats every value other than 1 as targeting off.
        if (OwnTargeting.getTargetingFlg() == 0) {
            // フィルター対象ON-OFFがオフの場合
            LogUtils.debug("########## Invalid Targeting Flg ");
            tmpList = getLotteryAdData(ad_type, true);
        } else {
            // フィルター対象ON-OFFがONの場合
            // フィルター表示フラグ取得
            final boolean filterdisplayflg = getAdDisplayStatus(ad_type);
            // getAdDisplayStatus has just set targetingParametersIsEnough and activeUserFlg; when
            // find_flg or display_flg is 0 or no rating exists for this type, the plain lottery
            // runs with isWithdrawal true.
            if (!targetingParametersIsEnough) {
                tmpList = getLotteryAdData(ad_type, true);
            } else {
                // Active users get the plain lottery filtered by the display draw; inactive users
                // get the rate lottery when use_rate_flg is non-zero, otherwise the plain lottery,
                // and no ad at all when the display draw failed.
                if (activeUserFlg) {
                    tmpList = getLotteryAdData(ad_type, filterdisplayflg);
                } else {
                    //抽選してみる
                    if (filterdisplayflg) {
                        if (OwnRecommend.getUseRateFlg() != 0) {
                            // 対象広告のみ抽出
                            tmpList = getLotteryRateAdData(ad_type);
                        } else {
                            // 対象広告のみ抽出
                            tmpList = getLotteryAdData(ad_type, filterdisplayflg);
                        }
                    } else {
                        // 最終的に全件非表示になる
                        tmpList = null;
                    }
                }
            }
        }

        if (tmpList == null) {
            LogUtils.debug("########## Error : Not Match ad_type to list. ad_model = " + ad_model);
            nwHandler.onSuccess("");
            return;
        }

        // テンプレートファイル名取得
        String template_file_name = getTemplateFileName(ad_type);

        // Builds a JSON array with one object per chosen ad, numbered from 1, so two icons give
        // [{...},{...}]; each getJSONData call re-picks creatives and creates a new impression id.
        String target_url = "[";
        for (int i = 0; i < tmpList.size(); i++) {
            if (i >= 1) {
                target_url += ",";
            }
            target_url = target_url + tmpList.get(i).getJSONData(ad_model, ad_location, i + 1);
        }
        target_url += "]";

        // テンプレートデータにリンクURL記述
        ReplaceTemplateFile(template_file_name, target_url, adVerticalAlign, ad_model, ad_location);
        // The path points at the underscore copy and is passed on even when ReplaceTemplateFile
        // wrote nothing, for instance when no template matched and the name is empty, giving a
        // path ending in /_.
        String open_file_name = "file://" + StorageFileManager.getCacheDirPath() + "/_" + template_file_name;

        // The caller hears success before the impression is logged and the counts are saved.
        nwHandler.onSuccess(open_file_name);

        // 表示ロギング
        sendAdAreaDisplayData(ad_type, ad_model, ad_location);

        // JSON広告指定保存 = フリークエンシーカウント用
        saveLotteryData();

    }


    /**
     * 広告エリア選択広告のインプレッションを送信(AN-3表示ログ、L-12外部広告表示通知)
     * @param ad_type
     * @param ad_model
     * @param ad_location
     */
    public static void sendAdAreaDisplayData(int ad_type, int ad_model, String ad_location) {

        // The four lists stay parallel per chosen ad and are read from ad_type_2_list or
        // ad_type_3_list, so the lottery for this ad type must have run just before.
        List<String> ad_id_list_to = new ArrayList<>();
        List<String> creative_id_list = new ArrayList<>();
        List<String> incentive_type_list = new ArrayList<>();
        List<String> install_flg = new ArrayList<>();

        if (ad_type == 2) {
            for (int i = 0; i < ad_type_2_list.size(); i++) {
                ad_id_list_to.add(String.valueOf(ad_type_2_list.get(i).appli_id));

                String creative_id = "";
                try {
                    // creative_id is the banner file name as last set by getJSONData, URL-encoded;
                    // if encoding fails it stays empty.
                    creative_id = URLEncoder.encode(ad_type_2_list.get(i).banner_name, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                creative_id_list.add(creative_id);
                incentive_type_list.add(ad_type_2_list.get(i).incentive_type);
                install_flg.add(ad_type_2_list.get(i).checkInstall() ? "1" : "0");
            }
        } else if (ad_type == 3) {
            for (int i = 0; i < ad_type_3_list.size(); i++) {
                ad_id_list_to.add(String.valueOf(ad_type_3_list.get(i).appli_id));

                String creative_id = "";
                try {
                    creative_id = URLEncoder.encode(ad_type_3_list.get(i).banner_icon_name, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                creative_id_list.add(creative_id);
                incentive_type_list.add(ad_type_3_list.get(i).incentive_type);
                install_flg.add(ad_type_3_list.get(i).checkInstall() ? "1" : "0");
            }
        } else {
            // Types other than 2 and 3 send neither the L-12 post nor the display log.
            LogUtils.debug("-- sendAdAreaDisplayData -- ad_type error : No macth type = " + ad_type);
            return;
        }

        // 表示ログ送信レスポンス
        ValdelixNetworkHandler handler = new ValdelixNetworkHandler() {
            // Both callbacks ignore the result of the display log.
            @Override
            public void onSuccess(Object object) {
            }

            @Override
            public void onFailure(Throwable e) {
            }
        };

        HashMap<String, String> requestParams = new HashMap<>();
        // ad_typeのセット
        requestParams.put("ad_type", String.valueOf(ad_type));
        // ad_id_list[]のセット
        if (ad_type == 2) {
            for (int i = 0; i < ad_type_2_list.size(); i++) {
                // Keys are indexed ad_id_list[0], ad_id_list[1] and so on, one per chosen ad, next
                // to the shared ad_type.
                requestParams.put("ad_id_list[" + i + "]", String.valueOf(ad_type_2_list.get(i).ad_id));
            }
        } else if (ad_type == 3) {
            for (int i = 0; i < ad_type_3_list.size(); i++) {
                requestParams.put("ad_id_list[" + i + "]", String.valueOf(ad_type_3_list.get(i).ad_id));
            }
        }

        ValdelixHttpJsonResponseHandler response_handler = new ValdelixHttpJsonResponseHandler() {
            @Override
            protected void onSuccess(JSONObject jsonObject) {
                try {
                    String errorCode = jsonObject.getString("error_code");
                    // Only this error_code string is logged as success; the response has no other
                    // effect on state.
                    if ("100000000".equals(errorCode)) {
                        LogUtils.debug("########## Success : L-12 Success. ##########");
                    } else {
                        LogUtils.debug("########## Error 1 : L-12 Error. ##########");
                    }
                    LogUtils.debug(jsonObject.toString(4));
                } catch (JSONException e) {
                    LogUtils.debug("########## Error 2 : L-12 Error. ##########");
                    LogUtils.printStackTrace(e);
                }
            }

            @Override
            protected void onFailure(Throwable throwable, JSONObject jsonObject) {
                LogUtils.debug("########## Error 3 : L-12 Error. ##########");
                LogUtils.debug(String.valueOf(jsonObject));
                LogUtils.printStackTrace(throwable);
            }
        };

        // The L-12 post goes through the client instance for the recommend SDK type.
        ValdelixHttpClient httpClient = ValdelixHttpClient.getValdelixHttpClientInstance(ValdelixConstsForSDK.SdkType.SDK_RECOMMEND);
        // Advertising ID取得チェック
        boolean l_target_flg = !GoogleAdvertisingId.isLimitAdTrackingEnabled() && !TextUtils.isEmpty(ValdelixSettings.getUdid());

        // The endpoint follows the same Advertising ID test as CreateTargetURL.
        String l12Url = "";
        // Advertising IDが通る場合は、L-12 Advertising IDを送信
        if(l_target_flg){
            l12Url = ValdelixApiUrl.URL.RECOMMEND_L12_APP_READ_REGUSTREAD.getUrl();
        }
        // Advertising IDが通らない場合
        else {
            l12Url = ValdelixApiUrl.URL.RECOMMEND_L12_UNKNOWN_APP_READ_REGUSTREAD.getUrl();
        }
        httpClient.post(l12Url, requestParams, response_handler);

        // The display log carries the shared impression_id, the one created by the last
        // getJSONData call of this request.
        AnalysisNetwork.showOwnAd(ValdelixConstsForSDK.SdkType.SDK_RECOMMEND, "ad", ad_type, impression_id, ad_model, ad_location, ad_id_list_to, creative_id_list, incentive_type_list, install_flg, handler);
    }

    /**
     * 広告表示用抽選実行判定メソッド
     * @param ad_location
     * @return
     */
    public static boolean LotteryInterstitial(String ad_location) {
        // Every matching location spec runs checkPublication, which advances its counter, and the
        // last match decides; no match returns false, so a location without a spec never shows.
        boolean flg = false;
        for (int i = 0; i < OwnLocationSpec.size(); i++) {
            if (OwnLocationSpec.get(i).checkMatchedLocation(ad_location)) {
                flg = OwnLocationSpec.get(i).checkPublication();
            }
        }
        return flg;
    }

    /**
     * 広告場所からLocationSpecを取得
     * @param ad_location
     * @return
     */
    public static OwnParseLocationSpec getLotteryInterstitialData(String ad_location) {
        // Unlike LotteryInterstitial this returns the first match and advances no counter.
        for (int i = 0; i < OwnLocationSpec.size(); i++) {
            if (OwnLocationSpec.get(i).checkMatchedLocation(ad_location)) {
                return OwnLocationSpec.get(i);
            }
        }
        return null;
    }

    /**
     * Full広告のURL取得を呼ぶ(抽選済み広告抽選 広告枠指定、templeate取得、ターゲットURL生成)
     * 表示ロギング・保存もここで行う
     *
     * @param ad_location    : 抽選済み広告抽選 広告枠指定
     * @param nwHandler      : コールバック
     * @param adVerticalAlign: 広告における上下の位置指定  (nullの場合はCenter)
     */
    public static void getOpenInterstitialURL(final String ad_location, final ValdelixNetworkHandler nwHandler, ValdelixConsts.AdVerticalAlign adVerticalAlign) {
        // L-14のlist内のad_typeを取得する作業
        int ad_model = 5;
        // ad_model is fixed at 5 for both the banner status check and the ad type lookup.
        if (getBannerDisplayStatus(ad_model) == 0) {
            LogUtils.debug("########## Error : Not Match ad_type. ad_model = " + ad_model);
            nwHandler.onSuccess("");
            return;
        }

        int ad_type = getAdType(ad_model, ad_location);
        if (ad_type == 0) {
            LogUtils.debug("########## Error : Not Match ad_type. ad_model = " + ad_model);
            nwHandler.onSuccess("");
            return;
        }

        // 広告選択
        List<OwnParseList> tmpList = new ArrayList<>();
        // index stays 0 in the rate path, which is where getLotteryRateAdData stores its single
        // type 5 pick.
        int index = 0;
        // targeting_flg 0: the location's frequency counter is advanced and, when it allows, the
        // priority lottery picks an index.
        if (OwnTargeting.getTargetingFlg() == 0) {
            LogUtils.debug("########## Invalid Targeting Flg ");
            if (!LotteryInterstitial(ad_location)) {
                LogUtils.debug("########## Error : Lottery ad_location None = " + ad_location);
                // インタースティシャル周期の判定
                // 抽選済みデータを保存して処理を返す
                nwHandler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_FREQUENCY_ZERO));
                // Saving here persists the frequency counter just advanced, so a skipped turn
                // still counts when loadLotteryData restores the data on the same day.
                saveLotteryData();
                return;
            }
            index = getLotteryInterstitialAdData();

            // -1 leaves tmpList empty, which ends in the parameter error below.
            if (index >= 0) {
                tmpList.add(ad_type_5_list.get(index));
            }
        } else {
            /**
             * getAdDisplayStatus : 抽選判定
             */
            boolean filterdisplayflg = getAdDisplayStatus(ad_type);

            // A failed display draw answers onSuccess with an empty string; a successful one runs
            // the rate lottery without the frequency gate when use_rate_flg is set, and otherwise
            // the same gate and priority lottery as above.
            if (filterdisplayflg) {
                /**
                 * use_rate_flgが1: 温度感判定有り
                 */
                if (OwnRecommend.getUseRateFlg() != 0) {
                    // 対象広告のみ抽出
                    tmpList = getLotteryRateAdData(ad_type);
                } else {
                    if (!LotteryInterstitial(ad_location)) {
                        LogUtils.debug("########## Error : Lottery ad_location None = " + ad_location);
                        // インタースティシャル周期の判定
                        // 抽選済みデータを保存して処理を返す
                        nwHandler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_FREQUENCY_ZERO));
                        saveLotteryData();
                        return;
                    }
                    index = getLotteryInterstitialAdData();

                    if (index >= 0) {
                        // リストへデータ差し込み
                        tmpList.add(ad_type_5_list.get(index));
                    }
                }
            } else {
                LogUtils.debug("########## Error : Invalid Targeting Display Flg ");
                nwHandler.onSuccess("");
                return;
            }
        }

        // tmpList can be null when the rate lottery found nothing, and empty when no ad qualified.
        // Both end in VALDELIX_PARAMETER_ERROR.
        if (tmpList != null && tmpList.size() > 0) {
            // 表示ロギングレスポンス
            LogUtils.debug("Create Native URL:");

            String target_url = "";
            // The anonymous handlers need a value that is not reassigned, so the index is copied
            // into a final local.
            final int _index = index;

            // The L-12 request names the single chosen ad under the key ad_id_list[] and is sent
            // only once the template is ready.
            HashMap<String, String> requestParams = new HashMap<>();
            // ad_typeのセット
            requestParams.put("ad_type", String.valueOf(ad_type_5_list.get(index).ad_type));
            // ad_id_list[]のセット
            requestParams.put("ad_id_list[]", String.valueOf(ad_type_5_list.get(index).ad_id));

            ValdelixHttpJsonResponseHandler response_handler = new ValdelixHttpJsonResponseHandler() {
                @Override
                protected void onSuccess(JSONObject jsonObject) {
                    try {
                        String errorCode = jsonObject.getString("error_code");
                        if ("100000000".equals(errorCode)) {
                            LogUtils.debug("########## Success : L-12 Success. ##########");
                        } else {
                            LogUtils.debug("########## Error 1 : L-12 Error. ##########");
                        }
                        LogUtils.debug(jsonObject.toString(4));
                    } catch (JSONException e) {
                        LogUtils.debug("########## Error 2 : L-12 Error. ##########");
                        LogUtils.printStackTrace(e);
                    }
                }

                @Override
                protected void onFailure(Throwable throwable, JSONObject jsonObject) {
                    LogUtils.debug("########## Error 3 : L-12 Error. ##########");
                    LogUtils.debug(String.valueOf(jsonObject));
                    LogUtils.printStackTrace(throwable);
                }
            };

            // getJSONData runs here, before any download starts, so the interstitial_banner_url
            // and name it picks at random are the ones checkDownloadData fetches below.
            target_url = "[";
            target_url += tmpList.get(0).getJSONData(ad_model, ad_location, 1);
            target_url += "]";

            // テンプレートデータにリンクURL記述
            final String apps = target_url;
            // Second stage: fill the type 5 template, report the file path, then send L-12 and the
            // display log and save the counts.
            StorageFileManager.StorageManagerHandler template = new StorageFileManager.StorageManagerHandler() {
                @Override
                public void onFinished(String url, String filePath) {
                    LogUtils.debug("getFile OK URL : " + url);
                    LogUtils.debug("getFile OK LOCAL : " + filePath);

                    try {
                        String template_file_name = getTemplateFileName(5);
                        // The template's AD_MODEL placeholder receives AdModel.INTERSTITIAL's
                        // value.
                        ReplaceTemplateFile(template_file_name, apps, adVerticalAlign, ValdelixConsts.AdModel.INTERSTITIAL.getAdModel(), ad_location);
                        String open_file_name = "file://" + StorageFileManager.getCacheDirPath() + "/_" + template_file_name;

                        nwHandler.onSuccess(open_file_name);

                        ValdelixHttpClient httpClient = ValdelixHttpClient.getValdelixHttpClientInstance(ValdelixConstsForSDK.SdkType.SDK_RECOMMEND);
                        // Advertising ID取得チェック
                        boolean l_target_flg = !GoogleAdvertisingId.isLimitAdTrackingEnabled() && !TextUtils.isEmpty(ValdelixSettings.getUdid());

                        String l12Url = "";
                        // Advertising IDが通る場合は、L-12 Advertising IDを送信
                        if(l_target_flg){
                            l12Url = ValdelixApiUrl.URL.RECOMMEND_L12_APP_READ_REGUSTREAD.getUrl();
                        }
                        // Advertising IDが通らない場合
                        else {
                            l12Url = ValdelixApiUrl.URL.RECOMMEND_L12_UNKNOWN_APP_READ_REGUSTREAD.getUrl();
                        }
                        httpClient.post(l12Url, requestParams, response_handler);
                        // 表示ログ送信
                        sendInterstitialDisplayData(ad_location, ad_type_5_list.get(_index), ad_type_5_spec.get(_index));
                        // JSON広告指定保存 = フリークエンシーカウント用
                        saveLotteryData();

                    } catch (Exception e) {

                        LogUtils.debug("getFile Failed : " + url);

                        // Any exception in this stage is reported as onSuccess with an empty
                        // string.
                        nwHandler.onSuccess("");
                    }
                }

                @Override
                public void onFailed(String url, Exception exception) {
                    LogUtils.debug("getFile Failed : " + url);

                    // A failed download is reported as onSuccess with an empty string, not
                    // onFailure.
                    nwHandler.onSuccess("");
                }
            };

            // First stage: download the chosen creative into res/; when it finishes, the same URL
            // and path go through checkDownloadData once more with the template handler.
            StorageFileManager.StorageManagerHandler image = new StorageFileManager.StorageManagerHandler() {
                @Override
                public void onFinished(String url, String filePath) {
                    LogUtils.debug("getFile OK URL : " + url);
                    LogUtils.debug("getFile OK LOCAL : " + filePath);

                    try {
                        checkDownloadData(ad_type_5_list.get(_index).interstitial_banner_url, "res/" + ad_type_5_list.get(_index).interstitial_banner_name, template);
                    } catch (Exception e) {

                        LogUtils.debug("getFile Failed : " + url);

                        nwHandler.onSuccess("");
                    }
                }

                @Override
                public void onFailed(String url, Exception excepton) {
                    LogUtils.debug("getFile Failed : " + url);
                    nwHandler.onSuccess("");
                }
            };
            // Starts the chain; nwHandler is answered from inside the two handlers above.
            checkDownloadData(ad_type_5_list.get(index).interstitial_banner_url, "res/" + ad_type_5_list.get(index).interstitial_banner_name, image);
        } else {
            LogUtils.debug("########## Error : No Match list. ");
            nwHandler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_PARAMETER_ERROR));
        }
    }

    /**
     * インタースティシャル表示時の対象広告のログ送信
     * @param ad_location
     * @param own_list
     * @param own_spec
     */
    public static void sendInterstitialDisplayData(String ad_location, OwnParseList own_list, OwnParseSpec own_spec) {

        // Both result lists must be non-empty and both arguments non-null; otherwise nothing is
        // sent, which includes a chosen ad that has no spec.
        if (ad_type_5_list.size() <= 0 || ad_type_5_spec.size() <= 0) {
            LogUtils.debug("-- sendInterstitialDisplayData -- ad_type_5 error : List = " + ad_type_5_list.size() + "spec = " + ad_type_5_spec.size());
            return;
        } else {
            if (own_list == null || own_spec == null) {
                LogUtils.debug("-- sendInterstitialDisplayData -- ad_type_5 error");
                return;
            }
        }

        List<String> ad_id_list_to = new ArrayList<>();
        ad_id_list_to.add(own_list.appli_id);
        List<String> creative_id_list = new ArrayList<>();

        String creative_id = "";
        // Movie ads report their poster URL as creative id and other ads their interstitial file
        // name, both URL-encoded.
        if (own_list.checkMovie()) {
            try {
                creative_id = URLEncoder.encode(own_list.poster_url_rect, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            try {
                creative_id = URLEncoder.encode(own_list.interstitial_banner_name, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        creative_id_list.add(creative_id);

        List<String> incentive_type_list = new ArrayList<>();
        incentive_type_list.add(own_list.incentive_type);
        List<String> install_flg = new ArrayList<>();
        install_flg.add(own_list.checkInstall() ? "1" : "0");


        ValdelixNetworkHandler handler = new ValdelixNetworkHandler() {
            @Override
            public void onFailure(Throwable error) {
            }

            @Override
            public void onSuccess(Object object) {
            }

        };

        int ad_model = 5;
        int ad_type = 5;

        // ad_model and ad_type are fixed at 5, and the log uses the shared impression_id from the
        // latest target URL or movie query.
        AnalysisNetwork.showOwnAd(ValdelixConstsForSDK.SdkType.SDK_RECOMMEND, "ad", ad_type, impression_id, ad_model, ad_location, ad_id_list_to, creative_id_list, incentive_type_list, install_flg, handler);

    }

    /**
     * URLとパスからファイルのダウンロードと保存
     *
     * @param url        : URL名
     * @param path       : パス名
     * @param returnHandler : StorageManagerHandler
     */

    public static void checkDownloadData(final String url, final String path, StorageFileManager.StorageManagerHandler returnHandler) {

        // The handler is always called back. If the storage manager cannot be set up it gets
        // onFailed with VALDELIX_UNEXPECTED_ERROR.
        StorageFileManager.Initialize();
        if (StorageFileManager.getInstance() == null) {
            LogUtils.debug("########## StorageFileManager not Initialize. ##########");
            returnHandler.onFailed(url, new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR));
            return;
        }

        StorageFileManager.getFile(url, path, returnHandler);

    }

    // メモリ上の広告指定データをSharedPrefsに保存
    public static void saveLotteryData() {
        // The JSON is built by hand, for example
        // {"ad_display_data":[{"ad_id":7,"appli_id":"x","display_cnt":2}],"ad_location_data":[{"ad_location":"top","ad_type":5,"frequency_cnt":1}],"date":"<today>"}.
        StringBuilder jsonData = new StringBuilder();

        jsonData.append("{\"ad_display_data\":[");
        for (int i = 0; i < OwnList.size(); i++) {
            if (i > 0) jsonData.append(",");

            jsonData.append("{\"ad_id\":").append(OwnList.get(i).ad_id);
            // A null appli_id is written as the text null, which loadLotteryData still matches
            // because it compares with String.valueOf.
            jsonData.append(",\"appli_id\":\"").append(OwnList.get(i).appli_id);
            jsonData.append("\",\"display_cnt\":").append(OwnList.get(i).display_cnt);
            jsonData.append("}");
        }
        jsonData.append("],\"ad_location_data\":[");
        for (int i = 0; i < OwnLocationSpec.size(); i++) {
            if (i > 0) jsonData.append(",");
            // Locations go through JSONObject.quote, so quotes and backslashes in them keep the
            // JSON valid.
            jsonData.append("{\"ad_location\":").append(JSONObject.quote(OwnLocationSpec.get(i).ad_location));
            jsonData.append(",\"ad_type\":").append(OwnLocationSpec.get(i).ad_type);
            jsonData.append(",\"frequency_cnt\":").append(OwnLocationSpec.get(i).frequency_cnt);
            jsonData.append("}");
        }
        jsonData.append("],\"date\":\"");
        // The date lets loadLotteryData discard counts that were saved on another day.
        jsonData.append(Utils.getDateString());
        jsonData.append("\"}");

        LogUtils.debug("########## Save Lottery Data : " + jsonData);
        ValdelixWorks works = new ValdelixWorks();
        works.setSharedPreferences(Utils.getSDKSharedPreferences(RecommendNetworkConsts.sdkType));
        works.putSharedPrefs(get_LOTTERY_AD_DATA_FOR_KEY(), jsonData.toString());
    }

    // SharedPrefsから読んだ後に保存している広告指定データをメモリに展開
    public static void loadLotteryData() {
        ValdelixWorks works = new ValdelixWorks();
        works.setSharedPreferences(Utils.getSDKSharedPreferences(RecommendNetworkConsts.sdkType));
        String jsonStr = works.getSharedPrefs(get_LOTTERY_AD_DATA_FOR_KEY());

        // 保存データがあり、必要データのパースができていない場合
        if (jsonStr != null && jsonStr.length() > 1 && !IsInitialize()) {
            // Restores only when something is stored and initialize is not set; OwnList and
            // OwnLocationSpec must already be parsed, or the loops below find nothing to update.
            LogUtils.debug("########## Load Lottery Data : " + jsonStr);
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(jsonStr);

            } catch (JSONException e) {
                LogUtils.printStackTrace(e);
            }

            if (jsonObject == null) {
                LogUtils.debug("########## Clear Lottery Data : null ");
            } else {
                try {
                    // 保存データの日付と現在の日付を確認し、日付が異なった場合クリア
                    // また、日付データが存在しない場合のクリアも行う
                    String dataDate = "";
                    if (jsonObject.has("date")) dataDate = jsonObject.getString("date");
                    // Any other date, or a missing one, deletes the saved data and leaves the
                    // in-memory counts as they are.
                    if (!dataDate.equals(Utils.getDateString())) {
                        LogUtils.debug("########## Clear Lottery Data : " + jsonObject.toString(4));
                        clearLotteryData();
                    } else {
                        LogUtils.debug("########## Load Lottery Data : " + jsonObject.toString(4));

                        JSONArray dataJson = jsonObject.getJSONArray("ad_display_data");
                        // SharedPrefsから読み込んだ保存データ配列分処理を繰り返す
                        for (int i = 0; i < dataJson.length(); i++) {

                            // 各キーから値の取得
                            int redata_ad_id = dataJson.getJSONObject(i).optInt("ad_id");
                            // getString makes appli_id required per entry; a missing one throws,
                            // the catch logs it, and the entries after it are not restored.
                            String redata_appli_id = dataJson.getJSONObject(i).getString("appli_id");
                            int redata_display_cnt = dataJson.getJSONObject(i).optInt("display_cnt");
                            // 取得したad_idとappli_idが一致した場合表示回数を反映
                            for (int j = 0; j < OwnList.size(); j++) {
                                // A count is restored only when both ad_id and appli_id match, and
                                // every matching OwnList entry takes it.
                                if (OwnList.get(j).ad_id == redata_ad_id && redata_appli_id.equals(String.valueOf(OwnList.get(j).appli_id))) {
                                    OwnList.get(j).display_cnt = redata_display_cnt;
                                }
                            }
                        }

                        // frequency_cnt追加、getTypeと合わせてキーを特定できるようにする
                        if (jsonObject.has("ad_location_data")) {
                            JSONArray dataLocation = jsonObject.getJSONArray("ad_location_data");
                            // SharedPrefsから読み込んだ保存データ配列分処理を繰り返す
                            for (int i = 0; i < dataLocation.length(); i++) {

                                int redata_ad_type = dataLocation.getJSONObject(i).optInt("ad_type");
                                String redata_location = dataLocation.getJSONObject(i).getString("ad_location");
                                int redata_count = dataLocation.getJSONObject(i).optInt("frequency_cnt");

                                // 取得した 広告タイプ と 広告場所 がOwnLocationSpecと一致した場合処理を行う
                                for (int j = 0; j < OwnLocationSpec.size(); j++) {
                                    // Frequency counters are keyed by ad type and location
                                    // together.
                                    if (OwnLocationSpec.get(j).ad_type == redata_ad_type && redata_location.equals(OwnLocationSpec.get(j).ad_location)) {
                                        OwnLocationSpec.get(j).frequency_cnt = redata_count;
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    LogUtils.printStackTrace(e);
                }
            }
        }
    }

    /**
     * 外部広告 (ad_type = 9) の表示可否を抽選
     * @return
     */
    public static int getExternalAdDisplayStatus() {
        // find_flg or display_flg of 0 switches external ads off before any draw.
        OwnParseExternalAd externalAd = OwnTargeting.getOwnExternalAd();
        if (externalAd.getFindFlg() == 0) {
            return ValdelixConsts.ExternalAdDisplayFlg.EXTERNAL_DISPLAY_OFF.getValue();
        }
        if (externalAd.getDisplayFlg() == 0) {
            return ValdelixConsts.ExternalAdDisplayFlg.EXTERNAL_DISPLAY_OFF.getValue();
        }

        List<OwnParseLevelRating> levelRatingList = externalAd.getOwnLevelRatingList();
        double rate = Double.NaN;
        for (int i = 0; i < levelRatingList.size(); i++) {
            // Only the first rating with ad type 9 counts; without one, or with a NaN rate, the
            // result is off.
            if (levelRatingList.get(i).getAdType() == 9) {
                rate = levelRatingList.get(i).getRate();
                break;
            }
        }
        if (Double.isNaN(rate)) {
            return ValdelixConsts.ExternalAdDisplayFlg.EXTERNAL_DISPLAY_OFF.getValue();
        }

        // rateは百分率、10000分率で抽選
        if (new Random().nextInt(10000) >= (int) (rate * 100)) {
            return ValdelixConsts.ExternalAdDisplayFlg.EXTERNAL_DISPLAY_OFF.getValue();
        }
        // The draw from 0 to 9999 is compared with rate*100: a rate of 12.5 gives 1250 and turns
        // external ads on for draws below 1250, one in eight, while 100 or more is always on and 0
        // or less always off.
        return ValdelixConsts.ExternalAdDisplayFlg.EXTERNAL_DISPLAY_ON.getValue();
    }

    /**
     * ターゲティング情報から広告表示可否を抽選
     * @param ad_type
     * @return
     */
    public static boolean getAdDisplayStatus(int ad_type) {
        // Both flags are reset on every call, so the early returns leave activeUserFlg true and
        // targetingParametersIsEnough false, and getOpenAdAreaUrl then falls back to the plain
        // lottery.
        activeUserFlg = true;
        targetingParametersIsEnough = false;

        if (OwnTargeting.getFindFlg() == 0) {
            return false;
        }
        if (OwnTargeting.getDisplayFlg() == 0) {
            return false;
        }

        List<OwnParseLevelRating> levelRatingList = OwnTargeting.getOwnLevelRatingList();
        double rate = Double.NaN;
        for (int i = 0; i < levelRatingList.size(); i++) {
            // The first rating for this ad type is used; a NaN rate, as optDouble yields for a
            // non-numeric value, counts as no rating.
            if (levelRatingList.get(i).getAdType() == ad_type) {
                rate = levelRatingList.get(i).getRate();
                break;
            }
        }
        if (Double.isNaN(rate)) {
            return false;
        }

        targetingParametersIsEnough = true;
        // The rate is drawn on a 0 to 9999 scale: rate 30 gives 3000, so 30 percent of calls
        // return true. Any positive rate also marks the user inactive, while rate 0 keeps the user
        // active and always returns false.
        int displayRate = (int) (rate * 100);
        int hit = new Random().nextInt(10000);
        // 表示率が設定されている場合は休止ユーザー扱い
        if (displayRate > 0) {
            activeUserFlg = false;
        }
        return hit < displayRate;
    }

    /**
     * 保存済み抽選データ削除
     */
    public static void clearLotteryData() {
        // Deletes only the stored preference; the in-memory counts are untouched.
        ValdelixWorks works = new ValdelixWorks();
        works.setSharedPreferences(Utils.getSDKSharedPreferences(RecommendNetworkConsts.sdkType));
        works.delSharedPrefs(get_LOTTERY_AD_DATA_FOR_KEY());
    }

    /**
     * One ad from the L-14 list: parseJson fills it once, the lotteries pick it and change its
     * priority and display count, and getJSONData serializes it with a fresh random choice of
     * creative.
     */
    public static class OwnParseList {

        private int ad_id = 0;
        private String genre = null;
        private String title = null;
        private String short_title = null;
        private String country_code = null;
        private String category_id = null;
        private String appli_id = null;
        private String target_url = null;
        private String banner_icon_url = null;
        private String banner_url = null;
        private String interstitial_banner_url = null;
        private String banner_icon_name = null;
        private String interstitial_banner_name = null;
        private String banner_name = null;
        private String description = null;
        private String introduction = null;
        private String indicator = null;
        private String carrier = null;
        private String pay = null;
        private String default_scheme = null;
        private String default_package = null;
        private String launch_class = null;
        private String incentive_type = null;
        private int read_flg = 0;
        private boolean primary_flg = false;
        private int ad_type = 0;
        private String poster_url_rect = null;
        private String movie_url = null;
        private String movie_end_img_url = null;
        private String delete_flg = null;
        private String popup_image_url = null;
        private String last_update = null;
        private String entry_date = null;
        private String save_target_url = null;
        /**
         * URL lists are null or hold at least one element, because parseJson only creates them
         * from non-empty arrays; each name list holds the last path segment of the URL at the same
         * index.
         */
        private String[] banner_url_list = null;
        private String[] banner_icon_url_list = null;
        private String[] interstitial_banner_url_list = null;
        private String[] movie_url_list = null;
        private String[] poster_url_rect_list = null;
        private String[] movie_end_img_url_list = null;
        private String[] banner_icon_name_list = null;
        private String[] banner_name_list = null;
        private String[] interstitial_banner_name_list = null;
        /**
         * Weight for getLotteryRateAdData, applied as (int)(rate*100).
         */
        private double rate = 0;

        private int _sort_no = 0;               // 表示優先度
        private String _indicator_start_date = "";  // インジケータ適用開始日
        private String _start_date = "";            // 掲載開始日
        private String _end_date = "";              // 掲載終了日
        private String _indicator = "";             // インジケータ
        private int _special_frame_flg = 0;     // 特別枠利用フラグ
        private String _indicator_end_date = "";    // インジケータ適用終了日
        private int _indicator_status = 0;      // インジケータステータス
        private int _targeting_disp_flg = 0;    // ターゲティング対象ON-OFF
        private int _withdrawal_disp_flg = 0;   // 休止ユーザー向け配信ON-OFF
        private int _movie_voice_flg = 0;       // 動画音声ON-OFF
        private int _ad_content_kind = 0;       // 動画or画像
        /**
         * Raised when this ad wins an interstitial lottery, compared with the spec caps, saved by
         * saveLotteryData and restored for the same day by loadLotteryData.
         */
        private int display_cnt = 0;

        private String apps_url = null;

        /**
         * First set to the spec priority, then overwritten with the running total during the
         * priority lottery.
         */
        private int priority = 0;

        public boolean parseJson(JSONObject object) {
            try {
                // Every key is optional apart from the external_ad_disp_mng object; a missing key
                // leaves the default, and optInt turns non-numeric values into 0.
                if (object.has("ad_id")) ad_id = object.optInt("ad_id");
                if (object.has("genre")) genre = object.getString("genre");
                if (object.has("title")) title = object.getString("title");
                if (object.has("short_title")) short_title = object.getString("short_title");
                if (object.has("country_code")) country_code = object.getString("country_code");
                if (object.has("category_id")) category_id = object.getString("category_id");
                if (object.has("appli_id")) appli_id = object.getString("appli_id");
                if (object.has("target_url")) target_url = object.getString("target_url");
                if (object.has("banner_icon_url")) banner_icon_url = object.getString("banner_icon_url");
                if (object.has("banner_url")) banner_url = object.getString("banner_url");
                if (object.has("interstitial_banner_url")) interstitial_banner_url = object.getString("interstitial_banner_url");
                if (object.has("description")) description = object.getString("description");
                if (object.has("introduction")) introduction = object.getString("introduction");
                if (object.has("indicator")) indicator = object.getString("indicator");
                if (object.has("carrier")) carrier = object.getString("carrier");
                if (object.has("pay")) pay = object.getString("pay");
                if (object.has("default_scheme")) default_scheme = object.getString("default_scheme");
                if (object.has("default_package")) default_package = object.getString("default_package");
                if (object.has("launch_class")) launch_class = object.getString("launch_class");
                if (object.has("incentive_type")) incentive_type = object.getString("incentive_type");
                if (object.has("read_flg")) read_flg = object.optInt("read_flg");
                if (object.has("primary_flg")) primary_flg = object.getBoolean("primary_flg");
                if (object.has("ad_type")) ad_type = object.optInt("ad_type");
                if (object.has("poster_url_rect")) poster_url_rect = object.getString("poster_url_rect");
                if (object.has("movie_url")) movie_url = object.getString("movie_url");
                if (object.has("movie_end_img_url")) movie_end_img_url = object.getString("movie_end_img_url");
                if (object.has("delete_flg")) delete_flg = object.getString("delete_flg");
                if (object.has("popup_image_url")) popup_image_url = object.getString("popup_image_url");
                if (object.has("last_update")) last_update = object.getString("last_update");
                if (object.has("entry_date")) entry_date = object.getString("entry_date");
                if (object.has("save_target_url")) save_target_url = object.getString("save_target_url");
                if (object.has("rate")) rate = object.optDouble("rate");

                if (object.has("banner_url_list")) {
                    // An empty array leaves the field null, so the random picks later never call
                    // nextInt(0).
                    if (object.getJSONArray("banner_url_list").length() >= 1) {
                        JSONArray array = object.getJSONArray("banner_url_list");
                        banner_url_list = new String[array.length()];
                        for (int i = 0; i < array.length(); i++) {
                            banner_url_list[i] = array.getString(i);
                        }
                    }
                }

                if (object.has("banner_icon_url_list")) {
                    if (object.getJSONArray("banner_icon_url_list").length() >= 1) {
                        JSONArray array = object.getJSONArray("banner_icon_url_list");
                        banner_icon_url_list = new String[array.length()];
                        for (int i = 0; i < array.length(); i++) {
                            banner_icon_url_list[i] = array.getString(i);
                        }
                    }
                }

                if (object.has("interstitial_banner_url_list")) {
                    if (object.getJSONArray("interstitial_banner_url_list").length() >= 1) {
                        JSONArray array = object.getJSONArray("interstitial_banner_url_list");
                        interstitial_banner_url_list = new String[array.length()];
                        for (int i = 0; i < array.length(); i++) {
                            interstitial_banner_url_list[i] = array.getString(i);
                        }
                    }
                }

                if (object.has("movie_url_list")) {
                    if (object.getJSONArray("movie_url_list").length() >= 1) {
                        JSONArray array = object.getJSONArray("movie_url_list");
                        movie_url_list = new String[array.length()];
                        for (int i = 0; i < array.length(); i++) {
                            movie_url_list[i] = array.getString(i);
                        }
                    }
                }

                if (object.has("poster_url_rect_list")) {
                    if (object.getJSONArray("poster_url_rect_list").length() >= 1) {
                        JSONArray array = object.getJSONArray("poster_url_rect_list");
                        poster_url_rect_list = new String[array.length()];
                        for (int i = 0; i < array.length(); i++) {
                            poster_url_rect_list[i] = array.getString(i);
                        }
                    }
                }

                if (object.has("movie_end_img_url_list")) {
                    if (object.getJSONArray("movie_end_img_url_list").length() >= 1) {
                        JSONArray array = object.getJSONArray("movie_end_img_url_list");
                        movie_end_img_url_list = new String[array.length()];
                        for (int i = 0; i < array.length(); i++) {
                            movie_end_img_url_list[i] = array.getString(i);
                        }
                    }
                }


                if (banner_icon_url_list != null) {
                    banner_icon_name_list = new String[banner_icon_url_list.length];
                    for (int i = 0; i < banner_icon_url_list.length; i++) {
                        // The name is the last non-empty segment after splitting on slashes, so
                        // img/ads/b.png gives b.png; the first name also becomes the default icon
                        // name.
                        String[] buff = banner_icon_url_list[i].split("/");
                        banner_icon_name_list[i] = buff[buff.length - 1];
                    }
                    banner_icon_name = banner_icon_name_list[0];
                }

                if (banner_url_list != null) {
                    banner_name_list = new String[banner_url_list.length];
                    for (int i = 0; i < banner_url_list.length; i++) {
                        String[] buff = banner_url_list[i].split("/");
                        banner_name_list[i] = buff[buff.length - 1];
                    }
                    banner_name = banner_name_list[0];
                }

                if (interstitial_banner_url_list != null) {
                    interstitial_banner_name_list = new String[interstitial_banner_url_list.length];
                    for (int i = 0; i < interstitial_banner_url_list.length; i++) {
                        String[] buff = interstitial_banner_url_list[i].split("/");
                        interstitial_banner_name_list[i] = buff[buff.length - 1];
                    }
                    interstitial_banner_name = interstitial_banner_name_list[0];
                }

                /***** external_ad_disp_mng *****/
                JSONObject nestedObject = object.getJSONObject("external_ad_disp_mng");
                // Inside the required external_ad_disp_mng object every key is optional.
                if (nestedObject.has("sort_no")) _sort_no = nestedObject.optInt("sort_no");
                if (nestedObject.has("special_frame_flg")) _special_frame_flg = nestedObject.optInt("special_frame_flg");
                if (nestedObject.has("indicator")) _indicator = nestedObject.getString("indicator");
                if (nestedObject.has("start_date")) _start_date = nestedObject.getString("start_date");
                if (nestedObject.has("end_date")) _end_date = nestedObject.getString("end_date");
                if (nestedObject.has("indicator_start_date")) _indicator_start_date = nestedObject.getString("indicator_start_date");
                if (nestedObject.has("indicator_end_date")) _indicator_end_date = nestedObject.getString("indicator_end_date");
                if (nestedObject.has("indicator_status")) _indicator_status = nestedObject.optInt("indicator_status");
                if (nestedObject.has("targeting_disp_flg")) _targeting_disp_flg = nestedObject.optInt("targeting_disp_flg");
                if (nestedObject.has("withdrawal_disp_flg")) _withdrawal_disp_flg = nestedObject.optInt("withdrawal_disp_flg");

                if (nestedObject.has("movie_voice_flg")) _movie_voice_flg = nestedObject.optInt("movie_voice_flg");
                if (nestedObject.has("ad_content_kind")) _ad_content_kind = nestedObject.optInt("ad_content_kind");


            } catch (JSONException e) {
                LogUtils.printStackTrace(e);
                return false;
            }
            return true;
        }

        /**
         * Empty or null values become JSON null. Anything else becomes a JSON string.
         */
        private String get(String str_value) {
            if (TextUtils.isEmpty(str_value)) {
                return "null";
            } else {
                return JSONObject.quote(str_value);
            }
        }

        /**
         * Picks one element uniformly at random, or null for a null list; a non-null list is never
         * empty here.
         */
        private String getImgUrl(String[] ary) {

            String mediaUrl = null;
            if (ary != null) {
                int index = new Random().nextInt(ary.length);
                mediaUrl = ary[index];
            }
            return mediaUrl;
        }

        public String getJSONData(int ad_model, String ad_location, int display_number) {

            // Each call re-picks the creatives and overwrites the URL and name fields, so the
            // JSON, CreateTargetURL's creative id and later readers such as sendAdAreaDisplayData
            // all see the same pick.
            banner_icon_url = getImgUrl(banner_icon_url_list);
            banner_url = getImgUrl(banner_url_list);
            interstitial_banner_url = getImgUrl(interstitial_banner_url_list);

            // Movie and poster share one index drawn below the shorter length, keeping the pairs
            // aligned: 3 movies and 2 posters draw index 0 or 1.
            if (movie_url_list != null && poster_url_rect_list != null) {
                int min = movie_url_list.length;
                if (min > poster_url_rect_list.length) min = poster_url_rect_list.length;
                int index = new Random().nextInt(min);

                movie_url = movie_url_list[index];
                poster_url_rect = poster_url_rect_list[index];
            }

            movie_end_img_url = getImgUrl(movie_end_img_url_list);

            if (banner_icon_url != null) {
                String[] buff = banner_icon_url.split("/");
                banner_icon_name = buff[buff.length - 1];
            }

            if (banner_url != null) {
                String[] buff = banner_url.split("/");
                banner_name = buff[buff.length - 1];
            }

            if (interstitial_banner_url != null) {
                String[] buff = interstitial_banner_url.split("/");
                interstitial_banner_name = buff[buff.length - 1];
            }

            // CreateTargetURL reads the names set above and creates a new impression id.
            String get_target_url = CreateTargetURL(this, ad_model, ad_location, display_number);
            // res/<name> is the relative path LotteryDownloadAdData passes to getFile for the same
            // names; a null name gives a path ending in null.
            String banner_url_tmp = "file://" + StorageFileManager.getCacheDirPath() + "/res/" + banner_name;
            String interstitial_banner_url_tmp = "file://" + StorageFileManager.getCacheDirPath() + "/res/" + interstitial_banner_name;
            String banner_icon_url_tmp = "file://" + StorageFileManager.getCacheDirPath() + "/res/" + banner_icon_name;
            // Strings go through get(), so empty values become JSON null, while ints and the
            // boolean are written bare.
            StringBuilder jsonStr =
                    new StringBuilder()
                    .append("{\"pay\":").append(get(pay))
                    .append(",\"banner_icon_url\":").append(get(banner_icon_url_tmp))
                    .append(",\"creative_id\":").append(get(poster_url_rect))
                    .append(",\"read_flg\":").append(read_flg)
                    .append(",\"default_package\":").append(get(default_package))
                    .append(",\"default_scheme\":").append(get(default_scheme))
                    .append(",\"ad_type\":").append(ad_type)
                    .append(",\"poster_url_rect\":").append(get(poster_url_rect))
                    .append(",\"primary_flg\":").append(primary_flg)
                    .append(",\"movie_url\":").append(get(movie_url))
                    .append(",\"indicator\":").append(get(indicator))
                    .append(",\"genre\":").append(get(genre))
                    .append(",\"target_url\":").append(get(get_target_url))
                    .append(",\"priority\":").append(priority)
                    .append(",\"delete_flg\":").append(get(delete_flg))
                    .append(",\"incentive_type\":").append(get(incentive_type))
                    .append(",\"popup_image_url\":").append(get(popup_image_url))
                    .append(",\"banner_url\":").append(get(banner_url_tmp))
                    .append(",\"last_update\":").append(get(last_update))
                    .append(",\"interstitial_banner_url\":").append(get(interstitial_banner_url_tmp))
                    .append(",\"entry_date\":").append(get(entry_date))
                    .append(",\"category_id\":").append(get(category_id))
                    .append(",\"appli_id\":").append(get(appli_id))
                    .append(",\"ad_id\":").append(ad_id)
                    .append(",\"category_id\":").append(get(category_id))
                    .append(",\"install_flg\":").append(get(checkInstall() ? "1" : "0"))
                    .append(",\"country_code\":").append(get(country_code))
                    .append(",\"launch_class\":").append(get(launch_class))
                    .append(",\"movie_end_img_url\":").append(get(movie_end_img_url))
                    .append(",\"save_target_url\":").append(get(save_target_url))
                    .append(",\"carrier\":").append(get(carrier))
                    .append(",\"title\":").append(get(title))
                    .append(",\"short_title\":").append(get(short_title))
                    .append(",\"description\":").append(get(description))
                    .append(",\"introduction\":").append(get(introduction))
                    .append(",\"external_ad_disp_mng\":{")
                    .append("\"sort_no\":").append(_sort_no)
                    .append(",\"special_frame_flg\":").append(_special_frame_flg)
                    .append(",\"start_date\":").append(get(_start_date))
                    .append(",\"end_date\":").append(get(_end_date))
                    .append(",\"indicator_start_date\":").append(get(_indicator_start_date))
                    .append(",\"indicator_end_date\":").append(get(_indicator_end_date))
                    .append(",\"indicator_status\":").append(_indicator_status)
                    .append(",\"ad_content_kind\":").append(_ad_content_kind)
                    .append("}")
                    .append("}");
            return jsonStr.toString();
        }

        public int getDisplayCnt() {
            return display_cnt;
        }

        public void UpdateDisplayCnt() {
            display_cnt++;
        }

        /**
         * Dates are compared as strings against date, space, time, so they must share that layout;
         * an empty start date always passes, and an empty end date always fails because it sorts
         * before any non-empty now.
         */
        public boolean checkPublication(boolean targetFlag) {

            String now = Utils.getDateString() + " " + Utils.getTimeString();
            if (_start_date.compareTo(now) < 0 && _end_date.compareTo(now) >= 0) {
                // Within the window an installed app returns targetFlag and any other app returns
                // true; every caller in this class passes true.
                if (Utils.isInstalledAppli(default_package)) {
                    return targetFlag;
                }
                return true;
            }

            LogUtils.debug("ad_id " + ad_id + " : publication over");
            LogUtils.debug("now : " + now);
            LogUtils.debug("start : " + _start_date);
            LogUtils.debug("end : " + _end_date);
            return false;
        }

        /**
         * Asked anew on every call, so the answer can differ between the lottery, the JSON and the
         * impression log.
         */
        public boolean checkInstall() {
            return Utils.isInstalledAppli(default_package);
        }

        public boolean checkMovie() {
            /* ビデオ広告url, _ad_content_kindの条件を満たす場合のみ動画可能 */
            boolean result;
            switch (_ad_content_kind) {
                case 2: // 動画
                    result = movie_url == null ? false : movie_url.length() > 0;
                    break;
                case 1: // 静止画
                default:
                    result = false;
                    break;
            }
            return result;
        }

        public void setappsURL(String url) {
            apps_url = url;
        }

        public String getappsURL() {
            return apps_url;
        }

        public void setPriority(int priority) { this.priority = priority; }

        public int getPriority() { return priority; }

        public double getRate() {
            return rate;
        }

        /**
         * Each call draws independently, so getBannerURL and getBannerName may name different
         * creatives.
         */
        public String getBannerURL() {
            if (banner_url_list == null) return null;

            int index = new Random().nextInt(banner_url_list.length);
            return banner_url_list[index];
        }

        public String getInterstitialBannerURL() {
            if (interstitial_banner_url_list == null) return null;

            int index = new Random().nextInt(interstitial_banner_url_list.length);
            return interstitial_banner_url_list[index];
        }

        public String getBannerIconName() {
            return banner_icon_name;
        }

        public String getBannerName() {
            if (banner_name_list == null) return null;

            int index = new Random().nextInt(banner_name_list.length);
            return banner_name_list[index];
        }

        /**
         * Random like getBannerName and independent of the pick getJSONData made.
         */
        public String getInterstitialBannerName() {
            if (interstitial_banner_name_list == null) return null;

            int index = new Random().nextInt(interstitial_banner_name_list.length);
            return interstitial_banner_name_list[index];
        }

        public int getAdType() {
            return ad_type;
        }

        public int getAdId() {
            return ad_id;
        }

        public String getTargetUrl() {
            return target_url;
        }

        public String getDefaultPackage() {
            return default_package;
        }

        public String getLaunchClass() {
            return launch_class;
        }

        /**
         * getMovieUrl(URLをデコードする前)
         */
        public String getMovieUrlWithQuery() {
            // Returns the part of movie_url after the deep-link prefix, or null when movie_url
            // does not contain "movie_url" or lacks the prefix.
            String query = null;
            LogUtils.debug("movie_url = " + movie_url);
            if (movie_url != null && movie_url.contains("movie_url")) {
                int begin = movie_url.indexOf("valdelix://ext-app:80/movie?");
                if (begin >= 0) {
                    // 28 is the length of the prefix searched for, so the query starts just after
                    // its question mark.
                    query = movie_url.substring(begin + 28);
                }
                LogUtils.debug("query = " + query);
            }

            return query;
        }

        public String getMovieUrl() {
            String query = getMovieUrlWithQuery();
            if (query != null) {
                // The first parameter containing movie_url= wins and its value is URL-decoded, so
                // movie_url=a%2Fb.mp4&x=1 gives a/b.mp4; null when none matches.
                String[] params = query.split("&");
                for (int i = 0; i < params.length; i++) {
                    try {
                        String param = params[i];
                        // 動画ファイルURL
                        int begin = param.indexOf("movie_url=");
                        if (begin >= 0) {
                            // Adding 10 skips the ten characters of movie_url=.
                            if ((begin = param.indexOf("movie_url=") + 10) > 0) {
                                String result = URLDecoder.decode(param.substring(begin), "utf-8");
                                LogUtils.debug("getMovieUrl = " + result);
                                return result;

                            }
                        }

                    } catch(UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }

            return null;
        }
    }

    /**
     * Download request for a template, movie, poster or player part: path is relative to the cache
     * folder, url is the source, and status gates getTemplateFile.
     */
    public static class OwnParseUrl {

        /**
         * NOT_DOWNLOAD allows a download while NOW_DOWNLOAD and DOWNLOADED block it; only
         * getTemplateFile and its callbacks change the status.
         */
        enum DlStatus{
            NOT_DOWNLOAD(0),
            NOW_DOWNLOAD(1),
            DOWNLOADED(2);

            private final int status;

            private DlStatus(int status){
                this.status = status;
            }

            public int GetStatus(){
                return this.status;
            }
        }

        private String path = null;
        private String file_name = null;
        private String url = null;
        /**
         * New instances start as NOT_DOWNLOAD, so only entries kept in OwnUrl remember that a
         * download happened.
         */
        private DlStatus status = DlStatus.NOT_DOWNLOAD;

        public OwnParseUrl() {
        }

        public OwnParseUrl(String path, String file_name, String url) {
            this.path = path;
            this.file_name = file_name;
            this.url = url;
        }

        public boolean parseJson(JSONObject object) {
            try {
                // All three keys are optional; a null path skips the cache-folder check in
                // getTemplateFile.
                if (object.has("path")) path = object.getString("path");
                if (object.has("file_name")) file_name = object.getString("file_name");
                if (object.has("url")) url = object.getString("url");
            } catch (JSONException e) {
                LogUtils.printStackTrace(e);
                return false;
            }
            return true;
        }

        public String getUrl() {
            return url;
        }

        public String getPath() {
            return path;
        }

        public String getFileName() {
            return file_name;
        }

        public DlStatus GetDownloadStatus(){
            return this.status;
        }

        public void SetDownloadStatus(DlStatus dlStatus){
            this.status = dlStatus;
        }
    }

    public static class OwnParseAdModel {

        private int ad_model = 0;
        private String ad_location = null;
        private int ad_type = 0;
        private String last_update = null;
        private int delete_flg = 0;
        private String entry_date = null;
        private String carrier = null;
        private String category_id = null;
        private int ad_model_setting_id = 0;

        public boolean parseJson(JSONObject object) {
            try {
                if (object.has("ad_model")) ad_model = object.optInt("ad_model");
                if (object.has("ad_location")) ad_location = object.getString("ad_location");
                if (object.has("ad_type")) ad_type = object.optInt("ad_type");
                if (object.has("last_update")) last_update = object.getString("last_update");
                if (object.has("delete_flg")) delete_flg = object.optInt("delete_flg");
                if (object.has("entry_date")) entry_date = object.getString("entry_date");
                if (object.has("carrier")) carrier = object.getString("carrier");
                if (object.has("category_id")) category_id = object.getString("category_id");
                if (object.has("ad_model_setting_id")) ad_model_setting_id = object.optInt("ad_model_setting_id");

            } catch (JSONException e) {
                LogUtils.printStackTrace(e);
                return false;
            }
            return true;
        }

        /**
         * -1 means no match; a match on both model and location returns this entry's ad type.
         */
        public int getAdType(int ad_model, String ad_location) {
            int return_ad_type = -1;
            if (this.ad_model == ad_model && this.ad_location.equals(ad_location)) {
                return_ad_type = this.ad_type;
            }
            return return_ad_type;
        }
    }

    /**
     * Per-ad interstitial settings linked to OwnParseList by ad_id_to: a priority weight, total
     * and daily display caps and the installed-app display flag.
     */
    public static class OwnParseSpec {

        private int max_display_count_total = 0;
        private String last_update = null;
        private int installed_ad_display_flg = 0;
        private int max_display_count_daily = 0;
        private int priority = 0;
        private int ad_id_to = 0;
        private String entry_date = null;
        private int ad_type = 0;
        private int display_cnt = 0;

        /**
         * Missing caps stay 0, which checkPublication treats as already exhausted.
         */
        public boolean parseJson(JSONObject object) {
            try {
                if (object.has("max_display_count_total")) max_display_count_total = object.optInt("max_display_count_total");
                if (object.has("last_update")) last_update = object.getString("last_update");
                if (object.has("installed_ad_display_flg")) installed_ad_display_flg = object.optInt("installed_ad_display_flg");
                if (object.has("max_display_count_daily")) max_display_count_daily = object.optInt("max_display_count_daily");
                if (object.has("priority")) priority = object.optInt("priority");
                if (object.has("ad_id_to")) ad_id_to = object.optInt("ad_id_to");
                if (object.has("entry_date")) entry_date = object.getString("entry_date");
                if (object.has("ad_type")) ad_type = object.optInt("ad_type");
            } catch (JSONException e) {
                LogUtils.printStackTrace(e);
                return false;
            }
            return true;
        }

        public int getDisplayCnt() {
            return display_cnt;
        }

        public void UpdateDisplayCnt() {
            display_cnt++;
        }

        /**
         * The given count must be below both caps, so a cap of 0 blocks every count; with total 10
         * and daily 3, counts 0 to 2 pass and 3 fails.
         */
        public boolean checkPublication(int display_cnt) {

            if (display_cnt >= max_display_count_total) {
                return false;
            }

            if (display_cnt >= max_display_count_daily) {
                return false;
            }

            return true;
        }

        public int getDisplayFlg() {
            return installed_ad_display_flg;
        }

        public int getAdType() {
            return ad_type;
        }
    }

    /**
     * Ascending by priority; Collections.sort keeps equal priorities in their previous order.
     */
    public static class OwnParseSpecComparator implements Comparator<OwnParseSpec> {
        @Override
        public int compare(OwnParseSpec o1, OwnParseSpec o2) {
            int p1 = o1.priority;
            int p2 = o2.priority;
            return Integer.compare(p1, p2);
        }
    }

    /**
     * Frequency rule for one location: show m out of every n requests, tracked in frequency_cnt,
     * which saveLotteryData persists.
     */
    public static class OwnParseLocationSpec {

        private int frequency_m = 0;
        private String entry_date = null;
        private int frequency_n = 0;
        private String category_id = null;
        private String last_update = null;
        private int ad_type = 0;
        private String ad_location = null;
        private int display_cnt = 0;
        private int frequency_cnt = 0;

        public boolean parseJson(JSONObject object) {
            try {
                // frequency_cnt is not read from L-14; it starts at 0 and is restored by
                // loadLotteryData.
                if (object.has("frequency_m")) frequency_m = object.optInt("frequency_m");
                if (object.has("entry_date")) entry_date = object.getString("entry_date");
                if (object.has("frequency_n")) frequency_n = object.optInt("frequency_n");
                if (object.has("category_id")) category_id = object.getString("category_id");
                if (object.has("last_update")) last_update = object.getString("last_update");
                if (object.has("ad_type")) ad_type = object.optInt("ad_type");
                if (object.has("ad_location")) ad_location = object.getString("ad_location");

            } catch (JSONException e) {
                LogUtils.printStackTrace(e);
                return false;
            }
            return true;
        }

        public int getDisplayCnt() {
            return display_cnt;
        }

        public void UpdateDisplayCnt() {
            display_cnt++;
        }

        public boolean checkMatchedLocation(String location) {
            if (this.ad_location.equals(location)) {
                return true;
            }
            return false;
        }

        public boolean checkPublication() {
            LogUtils.debug("     frequency_m = " + frequency_m);
            LogUtils.debug("     frequency_n = " + frequency_n);
            LogUtils.debug("     frequency_cnt = " + frequency_cnt);

            // 0の場合は表示しない
            if (frequency_m == 0 || frequency_n == 0) {
                return false;
            }

            // m = nのときはnのカウントを判定
            if (frequency_n == frequency_m) {
                // With m equal to n every call returns true, and the counter runs 1 up to n and
                // then back to 0.
                frequency_cnt++;
                if (frequency_cnt > frequency_n) frequency_cnt = 0;
                return true;
            }

            // n回中m回表示する
            boolean flg = frequency_cnt < frequency_m;
            // With m 2 and n 5, counters 0 and 1 return true and 2, 3 and 4 false, the counter
            // resetting after 4, so two of every five calls show; if m exceeds n every call shows.
            frequency_cnt++;

            if (frequency_cnt >= frequency_n) frequency_cnt = 0;

            return flg;
        }

        public int getAdType() {
            return ad_type;
        }
    }

    /**
     * A non-zero use_rate_flg selects getLotteryRateAdData in the open methods.
     */
    public static class OwnParseRecommendInfo {

        private int use_rate_flg = 0;

        public boolean parseJson(JSONObject object) {
            try {
                if (object.has("use_rate_flg")) use_rate_flg = object.optInt("use_rate_flg");

            } catch (Exception e) {
                LogUtils.printStackTrace(e);
                return false;
            }
            return true;
        }

        public int getUseRateFlg() {
            return use_rate_flg;
        }
    }

    /**
     * Flags keep their previous values when a later JSON omits them; external_ad is parsed only
     * when present and not JSON null, otherwise the earlier external settings stay.
     */
    public static class OwnParseTargetingInfo {

        private int targeting_flg = 0;  // JSONに存在しない場合があるため、デフォルトオフ
        private int find_flg = 0;
        private int display_flg = 0;

        /**
         * The list is final and each parseJson fills it afresh.
         */
        private final List<OwnParseLevelRating> levelRatingList = new ArrayList<>();
        private final OwnParseExternalAd externalAdInfo = new OwnParseExternalAd();

        public boolean parseJson(JSONObject object) {
            try {
                levelRatingList.clear();
                if (object.has("targeting_flg")) targeting_flg = object.optInt("targeting_flg");
                if (object.has("find_flg")) find_flg = object.optInt("find_flg");
                if (object.has("display_flg")) display_flg = object.optInt("display_flg");
                if (object.has("level_rating_list")) {
                    JSONArray listArray = object.getJSONArray("level_rating_list");
                    LogUtils.debug("--------------------- level_rating_list jsonObject ---------------------");
                    for (int i = 0; i < listArray.length(); i++) {
                        OwnParseLevelRating tmpParseLevelRating = new OwnParseLevelRating();
                        if (tmpParseLevelRating.parseJson(listArray.getJSONObject(i))) {
                            levelRatingList.add(tmpParseLevelRating);
                        }
                    }
                }

                if (object.has("external_ad") && !object.isNull("external_ad")) {
                    JSONObject externalAdObject = object.getJSONObject("external_ad");
                    externalAdInfo.parseJson(externalAdObject);
                }

            } catch (JSONException e) {
                LogUtils.printStackTrace(e);
                return false;
            }
            return true;
        }

        public OwnParseExternalAd getOwnExternalAd() {
            return externalAdInfo;
        }

        public List<OwnParseLevelRating> getOwnLevelRatingList() {
            return levelRatingList;
        }

        public int getTargetingFlg() {
            return targeting_flg;
        }

        public int getFindFlg() {
            return find_flg;
        }

        public int getDisplayFlg() {
            return display_flg;
        }
    }

    /**
     * Same layout as the targeting info, read only by getExternalAdDisplayStatus.
     */
    public static class OwnParseExternalAd {
        private int find_flg = 0;
        private int display_flg = 0;

        private final List<OwnParseLevelRating> levelRatingList = new ArrayList<>();

        public boolean parseJson(JSONObject object) {
            try {
                levelRatingList.clear();
                if (object.has("find_flg")) find_flg = object.optInt("find_flg");
                if (object.has("display_flg")) display_flg = object.optInt("display_flg");
                if (object.has("level_rating_list")) {
                    JSONArray listArray = object.getJSONArray("level_rating_list");
                    LogUtils.debug("--------------------- level_rating_list jsonObject ---------------------");
                    for (int i = 0; i < listArray.length(); i++) {
                        OwnParseLevelRating tmpParseLevelRating = new OwnParseLevelRating();
                        if (tmpParseLevelRating.parseJson(listArray.getJSONObject(i))) {
                            levelRatingList.add(tmpParseLevelRating);
                        }
                    }
                }

            } catch (JSONException e) {
                LogUtils.printStackTrace(e);
                return false;
            }
            return true;
        }

        public List<OwnParseLevelRating> getOwnLevelRatingList() {
            return levelRatingList;
        }

        public int getFindFlg() {
            return find_flg;
        }

        public int getDisplayFlg() {
            return display_flg;
        }
    }

    /**
     * One ad-type and rate pair; a non-numeric rate becomes NaN through optDouble, which the
     * callers treat as no rating.
     */
    public static class OwnParseLevelRating {

        private int ad_type = 0;
        private double rate = 0;

        public boolean parseJson(JSONObject object) {
            try {
                if (object.has("ad_type")) ad_type = object.optInt("ad_type");
                if (object.has("rate")) rate = object.optDouble("rate");

            } catch (Exception e) {
                LogUtils.printStackTrace(e);
                return false;
            }
            return true;
        }

        public int getAdType() {
            return ad_type;
        }

        public double getRate() {
            return rate;
        }
    }

    /**
     * Display status per ad_model; getBannerDisplayStatus keeps the last one for a model and
     * treats 0 as off.
     */
    public static class OwnParseBannerDisplayStatus {

        private String entry_date = null;
        private String category_id = null;
        private String last_update = null;
        private int delete_flg = 0;
        private int ad_model = 0;
        private int mng_id = 0;
        private int status = 0;

        public boolean parseJson(JSONObject object) {
            try {
                if (object.has("entry_date")) entry_date = object.getString("entry_date");
                if (object.has("category_id")) category_id = object.getString("category_id");
                if (object.has("last_update")) last_update = object.getString("last_update");
                if (object.has("delete_flg")) delete_flg = object.optInt("delete_flg");
                if (object.has("ad_model")) ad_model = object.optInt("ad_model");
                if (object.has("mng_id")) mng_id = object.optInt("mng_id");
                if (object.has("status")) status = object.optInt("status");

            } catch (JSONException e) {
                LogUtils.printStackTrace(e);
                return false;
            }
            return true;
        }

        /**
         * -1 for another model; getBannerDisplayStatus only asks entries whose model matches, so
         * it never sees -1.
         */
        public int getAdStatus(int ad_model) {
            int status = -1;
            if (this.ad_model == ad_model) status = this.status;
            return status;
        }

        public int getAdMode() {
            return this.ad_model;
        }
    }

    /**
     * appli_idに一致するOwnリストのデータを取得
     * @param appli_id
     * @return
     */
    public static OwnParseList getOwnParseList(String appli_id) {

        // A null or empty id returns null without scanning.
        if (TextUtils.isEmpty(appli_id)) {
            return null;
        }

        List<OwnParseList> tmpList = new ArrayList<>();
        for (int i=0; i<OwnList.size(); i++) {
            if (appli_id.equals(OwnList.get(i).appli_id)) {
                tmpList.add(OwnList.get(i));
            }
        }

        // primary_flgが立っているものを優先し、無ければ最後に一致したデータ
        OwnParseList oList = null;
        // Picks the first entry with primary_flg, otherwise the last match: A, B (primary), C
        // (primary) give B, and A and C without the flag give C; no match returns null.
        for(OwnParseList candidate : tmpList) {
            oList = candidate;
            if (candidate.primary_flg) {
                break;
            }
        }
        return oList;
    }

    /**
     * 指定ファイルが存在するか確認
     *
     * @param fileName
     * @return boolean
     */
    public static boolean exists(String fileName) {
        boolean isSuccess = false;

        File file = new File(fileName);
        if (file.exists()) {
            isSuccess = true;
        } else {
            LogUtils.debug("########## file not exist. ##########");
            LogUtils.debug(fileName);
        }

        return isSuccess;
    }

    /**
     * ZIPファイルの解析を行う
     *
     * @param mfileName
     * @param fileName
     * @return boolean
     */
    public static boolean extract(final String mfileName, final String fileName) {
        // Returns false without touching anything when the archive file is missing.
        if (!exists(mfileName)) {
            return false;
        }

        boolean isSuccess = false;

        ZipInputStream zis = null;
        try {
            zis = new ZipInputStream(new FileInputStream(mfileName));
            ZipEntry entry;

            LogUtils.debug("########## extract ZIP file start. ##########");
            LogUtils.debug("Master ZIP File : " + mfileName);

            // 1エントリ取り出したらストリームを閉じて終了する
            while (zis != null && (entry = zis.getNextEntry()) != null) {
                // Only the first entry is written, always to fileName; the entry's own name is
                // logged but never used for the output path, and the stream is closed and nulled
                // so the loop ends.
                LogUtils.debug("ZIP Entry File : " + new File(entry.getName()).getPath());
                // Missing parent folders of the target are created first.
                File dir = new File(fileName).getParentFile();
                // 対象ファイルのパスが存在しない場合パスを生成
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(fileName));

                CRC32 crc = new CRC32();
                byte[] buffer = new byte[1024];
                int n;

                while ((n = zis.read(buffer)) != -1) {
                    bos.write(buffer, 0, n);
                    crc.update(buffer, 0, n);
                }

                // A CRC mismatch is only logged; the method still reports success.
                long e_crc = entry.getCrc();
                if (e_crc == -1) {
                    // ディレクトリなどでexpectが-1の場合はOK
                    LogUtils.debug("CRC CHECK OK : expected -1");
                } else if (crc.getValue() == e_crc) {
                    LogUtils.debug("CRC CHECK OK");
                } else {
                    LogUtils.debug("CRC CHECK FAILED");
                }

                zis.closeEntry();
                zis.close();
                bos.close();
                zis = null;
            }

            LogUtils.debug("########## extract ZIP file end. ##########");
            // Also reached for an archive with no entries, which writes nothing but returns true.
            isSuccess = true;

        } catch (FileNotFoundException e) {
            LogUtils.debug("########## failed ZIP file extract. ##########");
            LogUtils.printStackTrace(e);
            isSuccess = false;
        } catch (IOException e) {
            LogUtils.debug("########## failed ZIP file extract. ##########");
            LogUtils.printStackTrace(e);
            isSuccess = false;
        } finally {
            if (zis != null) {
                try {
                    zis.close();
                } catch (IOException e) {
                    LogUtils.debug("########## failed ZIP file extract. ##########");
                    LogUtils.printStackTrace(e);
                    isSuccess = false;
                }
            }
        }

        return isSuccess;
    }

    /**
     * フォルダ削除
     *
     * @param filepath
     * @return boolean
     */
    public static boolean deleteFolder(String filepath) {
        // Recursive: each subfolder is emptied before its delete so that delete can succeed, and
        // the given folder is emptied but kept; returns false when listFiles gives null, as for a
        // missing path or a plain file.
        File folder = new File(filepath);
        File[] files = folder.listFiles();

        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    deleteFolder(f.getPath());
                    f.delete();	//自分のフォルダも削除
                } else if (f.isFile()) {
                    f.delete();
                }
                LogUtils.debug("delfile : " + f.getPath());
            }

            return true;
        } else {
            LogUtils.debug("########## error: not exist folder. ##########");
            LogUtils.debug("folder path : " + filepath);
            return false;
        }
    }

    /**
     * ZIPファイルから取り出し対象のＥＮＴＲＹのファイルを取り出す
     *
     * @param mfileName
     *            取り出しＺＩＰファイル名
     * @param entryName
     *            ＺＩＰ内のエントリ名
     * @param fileName
     *            保存ファイル名
     * @return
     */
    public static boolean extractFile(String mfileName, String entryName,
                                      String fileName) {

        // Returns true only when an entry whose last path component equals entryName was written.
        if (!exists(mfileName)) {
            return false;
        }

        boolean isSuccess = false;

        ZipInputStream zis = null;
        try {
            zis = new ZipInputStream(new FileInputStream(mfileName));
            ZipEntry entry;

            LogUtils.debug("########## extract ZIP file start. ##########");
            LogUtils.debug("Master ZIP File : " + mfileName);

            // 対象エントリを取り出したらストリームを閉じて終了する
            while (zis != null && (entry = zis.getNextEntry()) != null) {
                // Only the base name is compared, so entry a/b/x.png matches entryName x.png;
                // other entries are skipped.
                String entryFileName = new File(entry.getName()).getName();
                if (!entryFileName.equals(entryName)) {
                    zis.closeEntry();
                    continue;
                }

                File dir = new File(fileName).getParentFile();
                // 対象ファイルのパスが存在しない場合パスを生成
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(fileName));

                CRC32 crc = new CRC32();
                byte[] buffer = new byte[1024];
                int n;

                while ((n = zis.read(buffer)) != -1) {
                    bos.write(buffer, 0, n);
                    crc.update(buffer, 0, n);
                }

                long e_crc = entry.getCrc();
                if (e_crc == -1) {
                    // ディレクトリなどでexpectが-1の場合はOK
                    LogUtils.debug("CRC CHECK OK : expected -1");
                } else if (crc.getValue() == e_crc) {
                    LogUtils.debug("CRC CHECK OK");
                } else {
                    LogUtils.debug("CRC CHECK FAILED");
                }

                // Stops after the first match; a CRC mismatch is only logged and still counts as
                // success.
                zis.closeEntry();
                zis.close();
                bos.close();
                isSuccess = true;
                zis = null;
            }

            LogUtils.debug("########## extract ZIP file end. ##########");

        } catch (FileNotFoundException e) {
            LogUtils.debug("########## failed ZIP file extract. ##########");
            LogUtils.printStackTrace(e);
        } catch (IOException e) {
            LogUtils.debug("########## failed ZIP file extract. ##########");
            LogUtils.printStackTrace(e);
        } finally {

            if (zis != null) {
                try {
                    zis.close();
                } catch (IOException e) {
                    LogUtils.debug("########## failed ZIP file extract. ##########");
                    LogUtils.printStackTrace(e);
                }
            }
        }

        return isSuccess;
    }

    /**
     * ＣＲＣチェックを行う
     *
     * @param file
     * @param entrypath
     * @return
     * @throws Exception
     */
    public static boolean CRCCheck(File file, String entrypath)
            throws Exception {
        // Reads the whole entry through a 256-byte buffer and compares its CRC-32 with the stored
        // one; a stored -1, meaning unknown, is accepted.
        boolean isSuccess = false;

        // try-with-resources closes the ZipFile on every exit, and exceptions propagate to the
        // caller.
        try (ZipFile zipfile = new ZipFile(file)) {
            ZipEntry entry = zipfile.getEntry(entrypath);
            InputStream is = zipfile.getInputStream(entry);

            byte[] buffer = new byte[256];
            CRC32 check = new CRC32();
            int n = 0;

            while ((n = is.read(buffer)) >= 0) {
                check.update(buffer, 0, n);
            }

            is.close();

            long e_crc = entry.getCrc();
            if (e_crc != -1) {
                if (check.getValue() == e_crc) {
                    isSuccess = true;
                }
            } else {
                // ディレクトリなどでexpectが-1の場合はOK
                LogUtils.debug("CRC CHECK OK : expected -1");
                isSuccess = true;
            }
        }

        return isSuccess;
    }

    /**
     * Movie広告のURL取得を呼ぶ(抽選済み広告抽選 広告枠指定、templeate取得、ターゲットURL生成)
     * 表示ロギング・保存もここで行う
     *
     * @param ad_location    : 抽選済み広告抽選 広告枠指定
     * @param nwHandler : コールバック
     * @param adVerticalAlign: 広告における上下の位置指定  (nullの場合はCenter)
     */
    public static void getOpenInterstitialMovie(final String ad_location, final ValdelixNetworkHandler nwHandler, final ValdelixConsts.AdVerticalAlign adVerticalAlign) {

        // Unlike getOpenInterstitialURL, targeting and getAdType are not consulted: the banner
        // status for model 5 and the frequency gate decide, then the priority lottery runs over
        // movie ads only.
        LogUtils.debug("########## getOpenInterstitialMovie");
        // L-14のlist内のad_typeを取得する作業
        int ad_model = 5;
        if (getBannerDisplayStatus(ad_model) == 0) {
            LogUtils.debug("########## Error : Not Match ad_type. ad_model = " + ad_model);
            nwHandler.onSuccess("");
            return;
        }

        // check lottery
        if (!LotteryInterstitial(ad_location)) {
            LogUtils.debug("########## Error : Lottery ad_location None = " + ad_location);
            // インタースティシャル周期の判定
            // 抽選済みデータを保存して処理を返す
            nwHandler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_FREQUENCY_ZERO));
            // Saving persists the frequency counter just advanced by LotteryInterstitial.
            saveLotteryData();
            return;
        }

        // 広告選択
        List<ValdelixAdViewOwn.OwnParseList> resultList = new ArrayList<>();
        // リスト初期化
        ad_type_5_list.clear();
        ad_type_5_spec.clear();
        // Non-movie ads, movie ads whose movie_url gives no movie to play, ads of other types and
        // ads outside their publication window are excluded before the spec check.
        for (int i = 0; i < OwnList.size(); i++) {
            if (OwnList.get(i).getAdType() != 5 || !OwnList.get(i).checkMovie() || OwnList.get(i).getMovieUrl() == null
                    || !OwnList.get(i).checkPublication(true)) {
                // 動画広告でないものを排除
                continue;
            }

            // 配信頻度チェック
            boolean installed_appli = false;
            // Same spec and installed-app rules as getLotteryInterstitialAdData.
            for (int j = 0; j < OwnSpec.size(); j++) {
                if (OwnList.get(i).getAdId() == OwnSpec.get(j).ad_id_to) {
                    // Specデータを引っ張るようにする
                    OwnList.get(i).setPriority(OwnSpec.get(j).priority);

                    if (!OwnSpec.get(j).checkPublication(OwnList.get(i).getDisplayCnt())) {
                        LogUtils.debug("Max Display Count Over");
                    } else {
                        if (OwnSpec.get(j).getDisplayFlg() != 0) {
                            LogUtils.debug("installed Display");
                            installed_appli = true;
                        }
                    }
                }
            }

            if (!OwnList.get(i).checkInstall() || installed_appli) {
                resultList.add(OwnList.get(i));

                // 新しいリスト追加
                ad_type_5_list.add(OwnList.get(i));

                OwnParseSpec tmpSpec = null;
                for (int j = 0; j < OwnSpec.size(); j++) {
                    if (OwnList.get(i).getAdId() == OwnSpec.get(j).ad_id_to) {
                        tmpSpec = OwnSpec.get(j);
                    }
                }
                ad_type_5_spec.add(tmpSpec);
            }
        }

        LogUtils.debug("########## getOpenInterstitialMovie 3.1.4");

        // Unlike getLotteryInterstitialAdData, an empty result and a zero total are reported
        // through onFailure with the parameter error.
        if (resultList.size() <= 0) {
            LogUtils.debug("########## Error : No Match list. ");
            nwHandler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_PARAMETER_ERROR));
            return;
        }

        LogUtils.debug("########## getOpenInterstitialMovie 確立判定を行う");

        // priority獲得
        int sum = 0;
        // Same cumulative-range draw as getLotteryInterstitialAdData, whose worked totals apply
        // here unchanged.
        for (int i = 0; i < ad_type_5_list.size(); i++) {
            if (ad_type_5_spec.get(i) != null) {
                sum += ad_type_5_spec.get(i).priority;
            }
            // listにpriorityの累積値を格納
            ad_type_5_list.get(i).setPriority(sum);
            LogUtils.debug("priority = " + ad_type_5_list.get(i).getPriority());
        }

        // Without a positive total priority no movie ad can be drawn.
        if (sum <= 0) {
            nwHandler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_PARAMETER_ERROR));
            return;
        }

        Random r = new Random();
        int hit = r.nextInt(sum);
        int sum_min;
        int sum_max;
        int answer = 0;
        for (int i = 0; i < ad_type_5_list.size(); i++) {
            sum_max = ad_type_5_list.get(i).getPriority();
            // An ad without a spec gets an empty range, so it is never drawn.
            sum_min = sum_max + 1;
            if (ad_type_5_spec.get(i) != null) {
                sum_min = sum_max - ad_type_5_spec.get(i).priority;
            }
            LogUtils.debug("priority : max=" + sum_max +  " min=" + sum_min + " hit=" + hit);

            if (sum_min <= hit && sum_max >= hit) {
                answer = i;
            }
        }

        if (answer >= ad_type_5_list.size()) {
            answer = ad_type_5_list.size() - 1;
        }
        // 安全策　Listの範囲切れ対応
        if (answer >= resultList.size()) {
            answer = resultList.size() - 1;
        }

        // The winner's display count rises before the callback is answered.
        for (int i = 0; i < OwnList.size(); i++) {
            if (OwnList.get(i).getAdId() == ad_type_5_list.get(answer).getAdId()) {
                OwnList.get(i).UpdateDisplayCnt();
            }
        }

        // 表示ロギングレスポンス
        LogUtils.debug("Create Native URL:");

        String target_url = "";
        final int _index = answer;

        // L-12 names the single drawn ad, as in getOpenInterstitialURL.
        HashMap<String, String> requestParams = new HashMap<>();
        // ad_typeのセット
        requestParams.put("ad_type", String.valueOf(ad_type_5_list.get(_index).ad_type));
        // ad_id_list[]のセット
        requestParams.put("ad_id_list[]", String.valueOf(ad_type_5_list.get(_index).ad_id));

        LogUtils.debug("########## getOpenInterstitialMovie getData");

        ValdelixHttpJsonResponseHandler response_handler = new ValdelixHttpJsonResponseHandler() {
            @Override
            protected void onSuccess(JSONObject jsonObject) {
                try {
                    String errorCode = jsonObject.getString("error_code");
                    if ("100000000".equals(errorCode)) {
                        LogUtils.debug("########## Success : L-12 Success. ##########");
                    } else {
                        LogUtils.debug("########## Error 1 : L-12 Error. ##########");
                    }
                    LogUtils.debug(jsonObject.toString(4));
                } catch (JSONException e) {
                    LogUtils.debug("########## Error 2 : L-12 Error. ##########");
                    LogUtils.printStackTrace(e);
                }
            }

            @Override
            protected void onFailure(Throwable throwable, JSONObject jsonObject) {
                LogUtils.debug("########## Error 3 : L-12 Error. ##########");
                LogUtils.debug(String.valueOf(jsonObject));
                LogUtils.printStackTrace(throwable);
            }
        };

        // getMovieQuery creates a new impression id, which the display log below reuses.
        target_url = getMovieQuery(ad_location, ValdelixConsts.AdModel.INTERSTITIAL.getAdModel(), _index);

        LogUtils.debug("url : " + target_url);
        // The caller receives the query string, not a file path, and nothing here checks that the
        // movie file is already downloaded; isMovieData answers that separately.
        nwHandler.onSuccess(target_url);

        ValdelixHttpClient httpClient = ValdelixHttpClient.getValdelixHttpClientInstance(ValdelixConstsForSDK.SdkType.SDK_RECOMMEND);
        // Advertising ID取得チェック
        boolean l_target_flg = !GoogleAdvertisingId.isLimitAdTrackingEnabled() && !TextUtils.isEmpty(ValdelixSettings.getUdid());

        String l12Url = "";
        // Advertising IDが通る場合は、L-12 Advertising IDを送信
        if(l_target_flg){
            l12Url = ValdelixApiUrl.URL.RECOMMEND_L12_APP_READ_REGUSTREAD.getUrl();
        }
        // Advertising IDが通らない場合
        else {
            l12Url = ValdelixApiUrl.URL.RECOMMEND_L12_UNKNOWN_APP_READ_REGUSTREAD.getUrl();
        }
        httpClient.post(l12Url, requestParams, response_handler);
        // 表示ログ送信
        sendInterstitialDisplayData(ad_location, ad_type_5_list.get(_index), ad_type_5_spec.get(_index));
        // JSON広告指定保存 = フリークエンシーカウント用
        saveLotteryData();
    }

    /**
     * ムービーQuery生成
     *
     * @param ad_location
     * @param index : 抽選された ad_type_5_list の位置
     */
    public static String getMovieQuery(String ad_location, int ad_model, int index) {
        // インプレッション-ID新規作成
        ValdelixAdViewOwn.generateImpressionId();

        // URL中のmovie_urlチェック
        String target_url = ad_type_5_list.get(index).getMovieUrlWithQuery()
                + "&impression_id=" + ValdelixAdViewOwn.impression_id
                + "&ad_model=" + ad_model
                + "&ad_location=" + ad_location
                + "&creative_id=" + ad_type_5_list.get(index).getInterstitialBannerName()
                + "&display_number=1"
                + "&install_flg=" + (ad_type_5_list.get(index).checkInstall() ? 1 : 0);

        // The query is built from the drawn entry of ad_type_5_list. Each call generates a new
        // impression id.
        return target_url;
    }

    /**
     * ムービーUrlList取得メソッド
     *
     * @return
     */
    public static HashSet<String> getMovieUrlList() {
        // Collects the decoded movie URLs of type 5 ads inside their window; the set removes
        // duplicates, and an empty set is returned as null.
        HashSet<String> rtnList = new HashSet<>();
        for (int i = 0; i < OwnList.size(); i++) {
            if (OwnList.get(i).checkPublication(true) && OwnList.get(i).getAdType() == 5) {
                // 動画ファイル名の調整作業
                String movieUrl = OwnList.get(i).getMovieUrl();
                if (movieUrl != null) {
                    rtnList.add(movieUrl);
                }
            }
        }
        if (rtnList.size() <= 0) {
            LogUtils.debug("########## Error : Not Match ad_type list num : num = " + rtnList.size());
            rtnList = null;
        }

        return rtnList;
    }

    /**
     * 動画ファイルDL
     */
    public static void getMovieData() {
        // Each movie is saved as movie/<last segment> with a new OwnParseUrl per call, so the
        // status gate does not stop a repeat download; a URL ending in clips/c.mp4 is saved as
        // movie/c.mp4.
        HashSet<String> movieUrls =  getMovieUrlList();
        try {
            if (movieUrls == null) {
                LogUtils.debug("########## Error : movieUrls is null. ##########");
                return;
            }

            for (String url : movieUrls) {
                getTemplateFile(new OwnParseUrl("movie/" + url.substring(url.lastIndexOf("/") + 1),
                        url.substring(url.lastIndexOf("/") + 1),
                        url));
            }
        } catch (Exception e) {
            LogUtils.debug("########## Error : getMovieData error. ##########");
            LogUtils.printStackTrace(e);
        }
    }

    /**
     * ムービー持ってるかどうか
     * @return
     */
    public static boolean isMovieData(String url) {
        // URL中のファイル名をチェック
        return StorageFileManager.checkStorageFile("/movie" + url.substring(url.lastIndexOf("/")));
    }

    /**
     * 動画ポスター画像をDL
     */
    public static void getVideoPosterImages() {
        // Every OwnList entry with a poster URL is fetched into res/, with no type or date filter,
        // using the poster currently held, which getJSONData may have re-picked.
        try {
            LogUtils.debug("########## getVideoPosterImages start. ##########");

            for (OwnParseList list : OwnList) {
                if(TextUtils.isEmpty(list.poster_url_rect)) continue;
                String url = list.poster_url_rect;
                String file_name = url.substring(url.lastIndexOf("/") + 1);
                String file_path = "res/" + file_name;

                getTemplateFile(new OwnParseUrl(file_path, file_name, url));
            }

            LogUtils.debug("########## getVideoPosterImages end. ##########");
        } catch (Exception e) {
            LogUtils.debug("########## Error : getVideoPosterImages error. ##########");
            LogUtils.printStackTrace(e);
        }
    }

    /**
     * 動画コントローラーパーツUrl生成メソッド
     */
    public static void getVideoParts() {
        try {
            LogUtils.debug("########## getVideoParts start. ##########");
            // 言語チェック
            Locale locale;
            // Android N and later expose a locale list, whose first entry is used; older versions
            // read the single configuration locale.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locale = ValdelixSettings.getContext().getResources().getConfiguration().getLocales().get(0);
            } else {
                locale = ValdelixSettings.getContext().getResources().getConfiguration().locale;
            }

            // Any language other than ja switches to the English parts and error text.
            if (!locale.getLanguage().equals("ja")) {
                VIDEO_AD_UI_URL_BACK =  VIDEO_AD_UI_URL_BACK_EN;
                VIDEO_AD_UI_URL_DL = VIDEO_AD_UI_URL_DL_EN;
                VIDEO_AD_UI_ERROR_TEXT =  VIDEO_AD_UI_ERROR_TEXT_EN;
            }

            String[] urls = {
                    VIDEO_AD_UI_URL_BACK,
                    VIDEO_AD_UI_URL_DL,
                    VIDEO_AD_UI_URL_PLAY,
                    VIDEO_AD_UI_URL_STOP,
                    VIDEO_AD_UI_URL_SOUND_OFF,
                    VIDEO_AD_UI_URL_SOUND_ON
            };
            for (String url : urls) {
                String fileName = url.substring(url.lastIndexOf("/") + 1);
                // The relative part path doubles as the local path, so play.png is saved under
                // media_player/ in the cache and fetched from the asset prefix plus the same path.
                getTemplateFile(new OwnParseUrl(url, fileName, get_VIDEO_AD_UI_URL_PREFIX() + url));
            }

            LogUtils.debug("########## getVideoParts end. ##########");
        } catch (Exception e) {
            LogUtils.debug("########## Error : getVideoParts error. ##########");
            LogUtils.printStackTrace(e);
        }
    }
}
