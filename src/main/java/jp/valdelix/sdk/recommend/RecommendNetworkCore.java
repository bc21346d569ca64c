/*
 * Client-side logic for the recommend ad SDK: one-time setup with install registration, fetching
 * and caching ad lists and display templates, status and unread-count queries, opening area,
 * screen, interstitial and video ads, and impression and touch logging for own ads. Most public
 * entry points first pass Utils.initCheck and then chain asynchronous handlers: a login wait, an
 * HTTP request, a parse step, and finally the caller's handler or listener container. When ad
 * tracking is limited or no udid is set, requests switch to the UNKNOWN endpoint variants.
 * Native-ad opens wait on ValdelixMutex until native data is ready, and two close flags let close
 * calls cancel pending opens.
 */
package jp.valdelix.sdk.recommend;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.WebSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.valdelix.sdk.analysis.AnalysisNetwork;
import jp.valdelix.sdk.common.ValdelixApiUrl;
import jp.valdelix.sdk.common.ValdelixCache;
import jp.valdelix.sdk.common.ValdelixConsts.AdModel;
import jp.valdelix.sdk.common.ValdelixConsts.AdType;
import jp.valdelix.sdk.common.ValdelixConsts.AdVerticalAlign;
import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixCore;
import jp.valdelix.sdk.common.ValdelixErrors;
import jp.valdelix.sdk.common.ValdelixErrors.ErrorCode;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ValdelixMutex;
import jp.valdelix.sdk.common.ValdelixMutexCheckHandler;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.ValdelixVideoViewActivity;
import jp.valdelix.sdk.common.ValdelixWebViewActivity;
import jp.valdelix.sdk.common.ValdelixWebViewClient;
import jp.valdelix.sdk.common.ValdelixWorks;
import jp.valdelix.sdk.common.adview.ValdelixAdViewArea;
import jp.valdelix.sdk.common.adview.ValdelixAdViewCore;
import jp.valdelix.sdk.common.adview.ValdelixAdViewInterstitial;
import jp.valdelix.sdk.common.adview.ValdelixAdViewOwn;
import jp.valdelix.sdk.common.adview.ValdelixAdViewOwn.OwnParseList;
import jp.valdelix.sdk.common.adview.ValdelixAdViewScreen;
import jp.valdelix.sdk.common.adview.ValdelixAdViewUtils;
import jp.valdelix.sdk.common.adview.ValdelixAdViewVideo;
import jp.valdelix.sdk.common.network.ValdelixHttpClient;
import jp.valdelix.sdk.common.network.ValdelixHttpJsonResponseHandler;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.Adid;
import jp.valdelix.sdk.common.util.EncryptionUtils;
import jp.valdelix.sdk.common.util.GoogleAdvertisingId;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.StorageFileManager;
import jp.valdelix.sdk.common.util.Utils;
import jp.valdelix.sdk.recommend.RecommendNetwork.AdDisplayStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * _work, _sdkType, getHttpClient, waitForLogin, getAdStatus, getAppliList,
 * getCategoryIdandCountryId and isInstalledAppli are used here but not declared in this class, so
 * they come from ValdelixCore. Every network call in this class goes through those inherited
 * helpers.
 */
public class RecommendNetworkCore extends ValdelixCore {
    /**
     * Cache key for the ad ids whose target package is installed on the device.
     * makeInstalledAppliList writes it and getInstalledAdidList reads it, so both must keep using
     * this same key.
     */
    private static final String L7_INSTALLED_ADID_CACHE_KEY = "packageInstalled_L7";

    /**
     * コンストラクタ
     */
    public RecommendNetworkCore() {
        // The works object must exist before its shared preferences are set. _sdkType must be
        // assigned before the next line, because the preferences are looked up by SDK type.
        _work = new ValdelixWorks();
        _sdkType = RecommendNetworkConsts.sdkType;
        _work.setSharedPreferences(Utils.getSDKSharedPreferences(_sdkType));
    }

    /**
     * 初期化フラグを読み出します。<br>
     */
    public String getInitializeFlg() {
        // Returns null when the SDK-wide init check fails, so a recommend flag is never read
        // before the common SDK setup.
        if (!Utils.initCheck()) {
            return null;
        }
        // The flag is stored AES-encrypted under the name passed to the decrypt call. initialize
        // writes it with the same name, and decryption only matches if both sides use the same
        // name.
        String encryptedFlg = _work.getSharedPrefs(RecommendNetworkConsts.getSharedPrefKeyInitializeFlg());
        if (encryptedFlg != null) {
            return EncryptionUtils.decryptAES128("RecommendInitializedFlg", encryptedFlg);
        }

        return null;
    }

    /**
     * 初期化済か。true : 初期化 済 false : 未完了
     * @return
     */
    private boolean isInitialized() {
        // Only the exact decrypted text "1" counts as initialized. A null from getInitializeFlg,
        // whether from a failed init check or no stored value, yields false.
        String flg = getInitializeFlg();
        return (flg != null && flg.equals("1"));
    }

    /**
     * 初期化処理を実行します。<br>
     * @param handler
     */
    public void initialize(final ValdelixNetworkHandler handler) {
        // Final step of the first-run chain. It persists the encrypted "1" flag so later
        // initialize calls can take the shortcut, then passes the udid to the caller.
        final ValdelixNetworkHandler postInstallFinishHandler = new ValdelixNetworkHandler() {
            @Override
            public void onSuccess(Object result) {
                _work.putSharedPrefs(RecommendNetworkConsts.getSharedPrefKeyInitializeFlg(),
                        EncryptionUtils.encryptAES128("RecommendInitializedFlg", "1"));
                LogUtils.debug("########## recommend initialize finished. ##########");

                if (handler != null) {
                    handler.onSuccess(ValdelixSettings.getUdid());
                }
            }

            @Override
            public void onFailure(Throwable error) {
                LogUtils.debug("### failed to postInstallApplication.");
                if (handler != null) {
                    handler.onFailure(error);
                }
            }
        };

        // Runs once category and country ids are fetched. The stored install flag decides whether
        // the install still has to be registered or setup is already complete.
        final ValdelixNetworkHandler installCheckHandler = new ValdelixNetworkHandler() {
            @Override
            public void onSuccess(Object result) {

                // The install flag defaults to false, so on a fresh install the registration chain
                // runs. On the else path the caller receives Boolean true instead of the udid, and
                // no initialize flag is written.
                if (!_work.getSharedPreferences().getBoolean(RecommendNetworkConsts.getSharedPrefKeyInstallFlg(), false)) {
                    postInstallApplication(postInstallFinishHandler);
                } else {
                    LogUtils.debug("########## recommend initialize finished. ##########");
                    if (handler != null) {
                        handler.onSuccess(true);
                    }
                }
            }

            @Override
            public void onFailure(Throwable error) {
                LogUtils.debug("### failed to get category_id/country_id.");
                if (handler != null) {
                    handler.onFailure(error);
                }
            }
        };

        LogUtils.debug("########## recommend initialize started. ##########");

        // Both the stored flag and a non-null udid are needed to skip setup. A stored flag with a
        // null udid runs the full chain again.
        if (isInitialized() && ValdelixSettings.getUdid() != null) {
            LogUtils.debug("########## recommend already initialized. ##########");
            if (handler != null) {
                handler.onSuccess(ValdelixSettings.getUdid());
            }
            return;
        }

        // Starts the chain: category/country fetch, then installCheckHandler, then
        // postInstallApplication, then postInstallRegister, then postInstallFinishHandler. Each
        // failure along the way is forwarded to the caller's handler.
        getCategoryIdandCountryId(installCheckHandler);
    }

    /**
     * GoogleAd ID/ app install 送信処理
     * @param handler
     */
    private void postInstallApplication(final ValdelixNetworkHandler handler) {
        // Fetches the advertising id through Adid, then hands it to postInstallRegister.
        // Registration success deletes the stored ad id and sets the install flag.
        ValdelixNetworkHandler adIdHandler = new ValdelixNetworkHandler() {
            @Override
            public void onSuccess(Object arg) {
                String advertisingId = null;
                String adType = null;

                // Any non-null arg must be a String[] with the advertising id at index 0 and the
                // ad type at index 1. A null arg sends both values as null.
                if (arg != null) {
                    advertisingId = ((String[])arg)[0];
                    adType        = ((String[])arg)[1];
                }

                ValdelixNetworkHandler registerHandler = new ValdelixNetworkHandler() {
                    @Override
                    public void onSuccess(Object arg) {
                        // アドIDの保存を削除する
                        Adid adid = new Adid(_sdkType);
                        // The stored ad id is deleted and the install flag set only after the
                        // server accepts the registration. A failed post leaves both as they were,
                        // so the next initialize tries again.
                        adid.deleteAdId();

                        LogUtils.debug("post install register.");
                        _work.putSharedPrefs(RecommendNetworkConsts.getSharedPrefKeyInstallFlg(), true);
                        if (handler != null) {
                            handler.onSuccess(true);
                        }
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        if (handler != null) {
                            handler.onFailure(error);
                        }
                    }
                };

                // The register handler is always non-null here, which postInstallRegister relies
                // on in its early-return path.
                postInstallRegister(advertisingId, adType, registerHandler);
            }

            @Override
            public void onFailure(Throwable error) {
                if (handler != null) {
                    handler.onFailure(error);
                }
            }
        };
        
        // A new Adid per call, keyed by this SDK type. The deletion above uses a separate instance
        // with the same type.
        Adid adid = new Adid(_sdkType);
        adid.getAdId(adIdHandler);
    }

    /**
     * API入力値を指定して、インストール送信APIを呼び出します。<br>
     * @param advertisingId
     * @param adType
     * @param handler
     */
    private void postInstallRegister(String advertisingId, String adType, final ValdelixNetworkHandler handler) {
        // With limited ad tracking or no udid, nothing is posted and success is reported. The
        // caller then still sets the install flag, so registration is not attempted again later.
        if (GoogleAdvertisingId.isLimitAdTrackingEnabled() || TextUtils.isEmpty(ValdelixSettings.getUdid())) {
            LogUtils.debug("ad id LimitAdTracking: true postInstallRegister() ");
            handler.onSuccess(true);
            return;
        }

        // The category id comes from ValdelixSettings and was fetched earlier in the initialize
        // chain, so this method assumes that step has run first.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("category_id", ValdelixSettings.getCategoryId());
        params.put("ad_id_from", advertisingId);
        params.put("ad_type", adType);
        params.put("udid", ValdelixSettings.getUdid());

        // UA params are merged last, so any UA key with the same name as one of the entries above
        // replaces it.
        Map<String, String> uaParam = ValdelixSettings.getUaParamsPOST();
        params.putAll(uaParam);

        ValdelixHttpClient httpClient = getHttpClient();

        // L1 install API. Only the JSON response decides success; transport errors go to the
        // failure branch.
        httpClient.post(ValdelixApiUrl.URL.RECOMMEND_L1_APP_INSTALL.getUrl(), params, new ValdelixHttpJsonResponseHandler() {
            @Override
            protected void onSuccess(JSONObject response) {
                boolean status;

                try {
                    // Success needs status true and error_code exactly "100000000"; any other pair
                    // gives VALDELIX_UNEXPECTED_ERROR. A missing status or error_code key throws
                    // JSONException, which is passed to the handler.
                    status = response.getBoolean("status");
                    String error_code = response.getString("error_code");
                    if (status == true && "100000000".equals(error_code)) {
                        if (handler != null) {
                            handler.onSuccess(true);
                        }
                    } else {
                        if (handler != null) {
                            handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR));
                        }
                    }
                } catch (JSONException e) {
                    if (handler != null) {
                        handler.onFailure(e);
                    }
                }
            }

            @Override
            protected void onFailure(Throwable error, JSONObject response) {
                if (handler != null) {
                    handler.onFailure(error);
                }
            }
        });
    }

    /**
     * 復帰時の広告表示を行います<br>
     * パラメータadLocationはアプリ側が指定するパラメータです。<br>
     * 広告位置パラメータとして活用してください。(単一広告設定の場合は指定自由)<br>
     * @param activity
     * @param adModel
     * @param adLocation
     * @param vAlign
     * @param container
     */
    public void openAdScreen(Activity activity, AdModel adModel, String adLocation, AdVerticalAlign vAlign, ValdelixListenerContainer container) {
        // A pure alias: every argument is passed unchanged to openAdAreaOnScreen.
        openAdAreaOnScreen(activity, adModel, adLocation, vAlign, container);
    }

    /**
     * 広告エリア表示を行います<br>
     * パラメータadLocationはアプリ側が指定するパラメータです。<br>
     * 広告位置パラメータとして活用してください。(単一広告設定の場合は指定自由)<br>
     * @param activity
     * @param parent
     * @param rect
     * @param adModel
     * @param adLocation
     * @param vAlign
     * @param container
     */
    public void openAdArea(Activity activity, final ViewGroup parent, final Rect rect, AdModel adModel, String adLocation, AdVerticalAlign vAlign, ValdelixListenerContainer container) {
        // When the init check fails, the method returns at once and no ad status request is made.
        if (!Utils.initCheck(container)) {
            return;
        }

        // Final copies so the anonymous handler and the UI-thread lambda below can capture the
        // arguments.
        final Activity _activity = activity;
        final ValdelixListenerContainer _container = container;
        final AdModel _adModel       = adModel;
        final String _adLocation     = adLocation;
        final AdVerticalAlign _vAlign = vAlign;

        // A null activity is reported with the error's value, message and an exception, and no
        // status request is sent.
        if (activity == null) {
            container.OnFailedOpen(
                   ErrorCode.VALDELIX_PARAMETER_ERROR.getValue(),
                   ErrorCode.VALDELIX_PARAMETER_ERROR.getMessage(),
                   new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_PARAMETER_ERROR));
            return;
       }

        // The ad status for this model is fetched first. The area opens only when the server
        // reports the model as enabled.
        getAdStatus(adModel, new ValdelixNetworkHandler() {
            @Override
            public void onSuccess(Object arg) {
                // Enabled only for an Integer equal to 1. Any other number, a Boolean or null
                // counts as disabled.
                boolean isEnable = (arg instanceof Integer && (Integer)arg == 1);

                // The view is built and opened on the UI thread because the status callback may
                // arrive on another thread.
                if (isEnable) {
                    // 広告表示処理実施
                    _activity.runOnUiThread(() -> new ValdelixAdViewArea(_activity, _sdkType, _container).open(parent, rect, _adModel, _adLocation, _vAlign));
                } else {
                    if (_container != null) {
                        // Here "no content" is reported through OnClosedWithError, whereas
                        // openAdAreaOnScreen reports the same case through OnFailedOpen.
                        _container.OnClosedWithError(ErrorCode.VALDELIX_NO_AD_CONTENT.getValue(), ErrorCode.VALDELIX_NO_AD_CONTENT.getMessage());
                    }
                }
            }

            @Override
            public void onFailure(Throwable error) {
                if (_container != null) {
                    _container.OnFailedOpen(error);
                }
            }
        });
    }

    /**
     * 復帰時広告表示を行います<br>
     * パラメータadLocationはアプリ側が指定するパラメータです。<br>
     * 広告位置パラメータとして活用してください。(単一広告設定の場合は指定自由)<br>
     * @param activity
     * @param adModel
     * @param adLocation
     * @param vAlign
     * @param container
     */
    public void openAdAreaOnScreen(Activity activity, AdModel adModel, String adLocation, AdVerticalAlign vAlign, ValdelixListenerContainer container) {
        // Same flow as openAdArea, but it opens a full-screen activity through
        // ValdelixAdViewScreen instead of placing a view in a parent.
        if (!Utils.initCheck(container)) {
           return;
       }
        
        final Activity _activity = activity;
        final ValdelixListenerContainer _container = container;
        final AdModel _adModel       = adModel;
        final String _adLocation     = adLocation;
        final AdVerticalAlign _vAlign = vAlign;

        // A null container is tolerated here. A null activity just returns after reporting, if a
        // container exists.
        if (activity == null) {
            if (container != null) {
                container.OnFailedOpen(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_PARAMETER_ERROR));
            }
            return;
        }

        getAdStatus(adModel, new ValdelixNetworkHandler() {
            @Override
            public void onSuccess(Object arg) {
                // Enabled only for an Integer equal to 1, the same rule as in openAdArea.
                boolean isEnable = (arg instanceof Integer && (Integer)arg == 1);

                if (isEnable) {
                    // 広告表示処理実施
                    _activity.runOnUiThread(() -> new ValdelixAdViewScreen(_activity, _sdkType, _container).openActivity(_adModel, _adLocation, _vAlign));
                } else {
                    if (_container != null) {
                        // Disabled ads are reported as a failed open carrying
                        // VALDELIX_NO_AD_CONTENT.
                        _container.OnFailedOpen(
                                ErrorCode.VALDELIX_NO_AD_CONTENT.getValue(),
                                ErrorCode.VALDELIX_NO_AD_CONTENT.getMessage(),
                                new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_NO_AD_CONTENT));
                    }
                }
            }

            @Override
            public void onFailure(Throwable error) {
                if (_container != null) {
                    _container.OnFailedOpen(error);
                }
            }
        });
    }

    /**
     * L7：アプリリスト取得を実行し、インストール済アプリのAdIdをキャッシュに保存します。
     */
    public void makeInstalledPackagesCache() {
        // Builds the installed-ad-id cache from the L7 app list. Only a JSONArray response is
        // processed; other response types and failures are just logged.
        ValdelixNetworkHandler _handler = new ValdelixNetworkHandler() {
            @Override
            public void onSuccess(Object response) {
                if (response instanceof JSONArray) {
                    JSONArray array = (JSONArray)response;
                    makeInstalledAppliList(array);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                LogUtils.printStackTrace(error);
            }
        };

        try {
            // Exceptions thrown while starting the request are logged. This method has no caller
            // handler to report to.
            getAppliList(_handler);
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }
    }

    /**
     * L7：アプリリストから、インストール済アプリに
     * マッチしたAdIdのリストをキャッシュする
     * @param list
     */
    private void makeInstalledAppliList(JSONArray list) {
        // Both maps use the same composite key, one holding the package to test and one holding
        // the ad id to record.
        Map<String, String> _installedAppli = new HashMap<String, String>();
        Map<String, String> _adIdMap       = new HashMap<String, String>();

        Object defaultPackage;
        String adId;
        JSONObject json;
        List<String> adList = new ArrayList<>();

        // A null list still writes the cache key, with an empty collection, for the same
        // 259200-second lifetime.
        if (list == null) {
            ValdelixCache.setCache(L7_INSTALLED_ADID_CACHE_KEY, _installedAppli, 60*60*24*3);
            return;
        }

        // An entry that is not an object or lacks default_package or ad_id throws JSONException.
        // It is logged and skipped, and the loop continues.
        for (int count=0; count<list.length(); count++) {
            try {
                json = list.getJSONObject(count);

                defaultPackage = json.get("default_package");
                adId           = json.getString("ad_id");

                if (defaultPackage != JSONObject.NULL && adId != JSONObject.NULL) {
                    // The key joins ad id and package with an underscore, for example "12" and
                    // "pkg.a" give "12_pkg.a". Repeated pairs collapse into one entry.
                    String key = adId + "_" + defaultPackage;
                    _installedAppli.put(key, (String)defaultPackage);
                    _adIdMap.put(key, adId);
                }
            } catch (JSONException e) {
                LogUtils.printStackTrace(e);
            }
        }

        Set<String> keys = _installedAppli.keySet();

        // HashMap iteration order is unspecified, so the cached list has no defined order. An ad
        // id paired with two installed packages is added twice.
        for (String key : keys) {
            if (isInstalledAppli(_installedAppli.get(key))) {
                adList.add(_adIdMap.get(key));
            }
        }

        // 3日キャッシュさせる
        ValdelixCache.setCache(L7_INSTALLED_ADID_CACHE_KEY, adList, 60*60*24*3);
    }

    /**
     * Returns the cached ad id list, or a new empty list when the key is missing or expired.
     * Callers therefore never get null.
     */
    public static List<String> getInstalledAdidList() {
        List<String> installedAdidList = (List<String>)ValdelixCache.getCache(L7_INSTALLED_ADID_CACHE_KEY);

        if (installedAdidList == null) {
            return new ArrayList<>();
        }

        return installedAdidList;
    }

    /**
     * 未読件数を取得する。
     * @param adModel
     * @param adLocation
     * @param handler
     */
    public void getUnreadCount(final AdModel adModel, final String adLocation, final ValdelixNetworkHandler handler) {
        // When the init check fails, the method returns at once. Otherwise it waits for login,
        // queries the L11 check-all-read endpoint and passes the int unread_count to the handler.
        if (!Utils.initCheck(handler)) {
           return;
       }    

        final ValdelixHttpJsonResponseHandler checkListHandler = new ValdelixHttpJsonResponseHandler() {
            @Override
            protected void onSuccess(JSONObject response) {
                int unread_count;

                try {
                    // A missing or non-integer unread_count throws JSONException, which is passed
                    // to the handler's onFailure.
                    unread_count = response.getInt("unread_count");
                    handler.onSuccess(unread_count);
                } catch (JSONException e) {
                    if (handler != null) {
                        handler.onFailure(e);
                    }
                }
            }

            @Override
            protected void onFailure(Throwable error, JSONObject response) {
                if (handler != null) {
                    handler.onFailure(error);
                }
            }
        };

        // The login wait must report Boolean true. Any other value, including false or null, is
        // reported as "Login failed".
        ValdelixNetworkHandler loginHandler = new ValdelixNetworkHandler() {
            @Override
            public void onSuccess(Object ret) {
                if (ret instanceof Boolean && (boolean)ret) {
                    ValdelixHttpClient httpClient = getHttpClient();

                    String url;
                    HashMap<String, String> params = new HashMap<String, String>();

                    // The UNKNOWN endpoint gets only UA parameters. ad_model and ad_location are
                    // sent only on the identified path.
                    if (GoogleAdvertisingId.isLimitAdTrackingEnabled() || TextUtils.isEmpty(ValdelixSettings.getUdid())) {
                        url = ValdelixApiUrl.URL.RECOMMEND_L11_UNKNOWN_APP_READ_CHECKALLREAD.getUrl();
                    } else {
                        url = ValdelixApiUrl.URL.RECOMMEND_L11_APP_READ_CHECKALLREAD.getUrl();

                        // adModel must be non-null on this path, since its string form is read
                        // here.
                        params.put("ad_model", adModel.getAdModelString());
                        params.put("ad_location", adLocation);
                    }
                    Map<String, String> uaParams = ValdelixSettings.getUaParamsGET();
                    params.putAll(uaParams);

                    httpClient.get(url, params, checkListHandler);
                } else {
                    if (handler != null) {
                        handler.onFailure(new ValdelixException("Login failed"));
                    }
                }
            }

            @Override
            public void onFailure(Throwable error) {
                if (handler != null) {
                    handler.onFailure(error);
                }
            }
        };

        // Exceptions raised while starting the login wait are only logged. The handler is not
        // called in that case.
        try {
            waitForLogin(loginHandler);
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }
    }

    /**
     * L14：広告データリストを取得します。<br>
     * キャッシュが存在する場合はキャッシュを使用します。<br>
     * @param handler
     */
    public void getAdDataList_L14(final ValdelixNetworkHandler handler) {
        // When the init check fails, the method returns at once. A cached L14 result is used when
        // present; otherwise the method waits for login and fetches the list.
        if (!Utils.initCheck(handler)) {
           return;
       }
                    
        // Wraps the caller's handler with null checks, so the parse step can always report to a
        // non-null handler.
        final ValdelixNetworkHandler _handler = new ValdelixNetworkHandler() {
            @Override
            public void onSuccess(Object response) {
                if (handler != null) {
                    handler.onSuccess(response);
                }
            }
            
            @Override
            public void onFailure(Throwable error) {
                if (handler != null) {
                    handler.onFailure(error);
                }
            }
        };
        
        // The cache counts only when it holds a JSONObject with a "list" key. Anything else falls
        // through to a network fetch.
        JSONObject cacheData = (JSONObject)ValdelixCache.getCache(ValdelixAdViewOwn.get_L14_AD_DATA_DISPLAY_FOR_KEY());

        LogUtils.debug("########## L-14 cache json : " + cacheData);

        if (cacheData != null && cacheData.has("list")) {
            LogUtils.debug("=== get Appli list (L14_ADDATA_DISPLAY_FOR_KEY) : cached");
            // The cached path needs no login. It parses immediately and returns before any handler
            // for the network path is built.
            ValdelixAdViewOwn.AdJsonParseL14(cacheData, _handler);
            return;
        }
        
        ValdelixHttpJsonResponseHandler checkListHandler = new ValdelixHttpJsonResponseHandler() {
            @Override
            protected void onSuccess(JSONObject response) {
                // Network responses go through the same AdJsonParseL14 parser as cached data, so
                // both paths give the caller the same result shape.
                ValdelixAdViewOwn.AdJsonParseL14(response, _handler);
            }

            @Override
            protected void onFailure(Throwable error, JSONObject response) {
                if (handler != null) {
                    handler.onFailure(error);
                }
            }
        };

        ValdelixNetworkHandler loginChainHandler = new ValdelixNetworkHandler() {
            @Override
            public void onSuccess(Object ret) {
                if (ret instanceof Boolean && (boolean)ret) {

                    ValdelixHttpClient httpClient = getHttpClient();

                    String url;
                    HashMap<String, String> params = new HashMap<String, String>();

                    // The UNKNOWN L14 endpoint also needs the country code, because no udid
                    // identifies the user. The identified endpoint gets only UA params.
                    if (GoogleAdvertisingId.isLimitAdTrackingEnabled() || TextUtils.isEmpty(ValdelixSettings.getUdid())) {
                        url = ValdelixApiUrl.URL.RECOMMEND_L14_UNKNOWN_APP_DATA_FOR_DISPLAY.getUrl();
                        params.put("country_code", ValdelixSettings.getNewCountryCode());
                    } else {
                        url = ValdelixApiUrl.URL.RECOMMEND_L14_APP_DATA_FOR_DISPLAY.getUrl();
                    }
                    Map<String, String> uaParams = ValdelixSettings.getUaParamsGET();
                    params.putAll(uaParams);

                    httpClient.get(url, params, checkListHandler);
                } else {
                    if (handler != null) {
                        handler.onFailure(new ValdelixException("Login failed"));
                    }
                }
            }

            @Override
            public void onFailure(Throwable error) {
                if (handler != null) {
                    handler.onFailure(error);
                }
            }
        };

        try {
            waitForLogin(loginChainHandler);
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }
    }
    
    /**
     * L15：広告表示テンプレートを取得します。<br>
     * キャッシュが存在する場合はキャッシュを使用します。<br>
     * @param handler
     */
    public void getAdDataTemplate_L15(final ValdelixNetworkHandler handler) {
        // Same cache-then-network pattern as getAdDataList_L14, but for the L15 display templates,
        // using AdjsonparseL15.
        if (!Utils.initCheck(handler)) {
           return;
       }

        ValdelixNetworkHandler _handler = new ValdelixNetworkHandler() {
            @Override
            public void onSuccess(Object response) {
                if (handler != null) {
                    handler.onSuccess(response);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                if (handler != null) {
                    handler.onFailure(error);
                }
            }
        };
        
        JSONObject cacheData = (JSONObject)ValdelixCache.getCache(ValdelixAdViewOwn.get_L15_AD_DATA_TEMPLATE_FOR_KEY());
        
        LogUtils.debug("########## L-15 cache json : " + cacheData);
        
        // The L15 cache is used only when it holds a JSONObject with a "list" key, the same test
        // as for L14.
        if (cacheData != null && cacheData.has("list")) {
            LogUtils.debug("=== get Appli list (L15_ADDATA_TEMPLATE_FOR_KEY) : cached");
            ValdelixAdViewOwn.AdjsonparseL15(cacheData, _handler);
            return;
        }
        
        ValdelixNetworkHandler loginChainHandler = new ValdelixNetworkHandler() {
            @Override
            public void onSuccess(Object ret) {
                if (ret instanceof Boolean && (boolean)ret) {
                    ValdelixHttpClient httpClient = getHttpClient();

                    Map<String, String> uaParams = ValdelixSettings.getUaParamsGET();
                    // The params map starts as a new copy of the UA params. No other keys are
                    // added for either endpoint.
                    HashMap<String, String> params = new HashMap<String, String>(uaParams);

                    String url;

                    // The choice between the UNKNOWN and identified endpoints follows the same
                    // limited-tracking or empty-udid test as the other requests.
                    if (GoogleAdvertisingId.isLimitAdTrackingEnabled() || TextUtils.isEmpty(ValdelixSettings.getUdid())) {
                        url = ValdelixApiUrl.URL.RECOMMEND_L15_UNKNOWN_APP_GET_DISP_TEMPLATE.getUrl();
                    } else {
                        url = ValdelixApiUrl.URL.RECOMMEND_L15_APP_GET_DISP_TEMPLATE.getUrl();
                    }

                    LogUtils.debug("=== L-15 URL : " + url);

                    httpClient.get(url, params, new ValdelixHttpJsonResponseHandler() {
                        @Override
                        protected void onSuccess(JSONObject response) {
                            ValdelixAdViewOwn.AdjsonparseL15(response, _handler);
                        }

                        @Override
                        protected void onFailure(Throwable error, JSONObject response) {
                            if (handler != null) {
                                handler.onFailure(error);
                            }
                        }
                    });
                } else {
                    if (handler != null) {
                        handler.onFailure(new ValdelixException("Login failed"));
                    }
                }
            }

            @Override
            public void onFailure(Throwable error) {
                if (handler != null) {
                    handler.onFailure(error);
                }
            }
        };

        try {
            waitForLogin(loginChainHandler);
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }
    }

    /**
     * L14、L15を呼び出し、ネイティブ広告関連のキャッシュを行う
     */
    public void makeNativeAdDataCache() {
        // Storage is initialized first, because the steps that follow fetch template, poster and
        // movie files.
        StorageFileManager.Initialize();
        
        // Runs after L15 succeeds. The steps run in a fixed order ending with setInitialized; an
        // exception in any step logs and skips the rest, including setInitialized.
        final ValdelixNetworkHandler appliTemplateHandler = new ValdelixNetworkHandler() {
            @Override
            public void onSuccess(Object response) {
                LogUtils.debug("########## L-14 L-15 Success ##########");

                try {
                    ValdelixAdViewOwn.getTemplateFiles();
                    ValdelixAdViewOwn.loadLotteryData();
                    ValdelixAdViewOwn.getVideoPosterImages();
                    ValdelixAdViewOwn.getVideoParts();
                    ValdelixAdViewOwn.getMovieData();
                    ValdelixAdViewOwn.setInitialized();
                } catch (Exception e) {
                    LogUtils.printStackTrace(e);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                LogUtils.printStackTrace(error);
            }
        };

        // L14 must succeed before L15 is requested. Its response is ignored here, and a failure
        // ends the chain with only a log.
        ValdelixNetworkHandler appliListHandler = new ValdelixNetworkHandler() {
            @Override
            public void onSuccess(Object response) {
                try {
                    getAdDataTemplate_L15(appliTemplateHandler);
                } catch (Exception e) {
                    LogUtils.printStackTrace(e);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                LogUtils.printStackTrace(error);
            }
        };

        try {
            // Starts the L14 then L15 chain. This method reports no result; it only logs failures.
            getAdDataList_L14(appliListHandler);
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }
    }

    /**
     * 広告側の広告表示状態、各広告の表示件数(未読件数)を取得します<br>
     * @param adModel 広告形式を指定します
     * @param adLocation パラメータにはアプリ側にて任意の値を設定できます
     * @param handler
     */
    public void getAdDisplayStatus(final AdModel adModel, final String adLocation, final ValdelixNetworkHandler handler) {
        // Unlike the other queries, this uses the no-argument init check and reports
        // VALDELIX_NEED_TO_INITIALIZE to the handler itself.
        if (!Utils.initCheck()) {
            if (handler != null) {
                handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
            }
            return;
        }

        // Both arguments are required even though the UNKNOWN endpoint does not send adLocation.
        if (adModel == null || adLocation == null) {
            if (handler != null) {
                handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_PARAMETER_ERROR));
            }
            return;
        }

        final ValdelixHttpJsonResponseHandler checkListHandler = new ValdelixHttpJsonResponseHandler() {
            @Override
            protected void onSuccess(JSONObject response) {
                // Each field is set only when its key is present. Absent keys leave the
                // AdDisplayStatus defaults.
                AdDisplayStatus status = new AdDisplayStatus();

                try {
                    // A null response object is reported as VALDELIX_UNEXPECTED_ERROR rather than
                    // as an empty status.
                    if (response != null) {
                        if (response.has("banner_display_status")) {
                            status.setBannerDisplayStatus(response.getInt("banner_display_status"));
                        }

                        if (response.has("unread_count")) {
                            status.setUnreadCount(response.getInt("unread_count"));
                        }

                        LogUtils.debug(response.toString());
                        if (handler != null) {
                            handler.onSuccess(status);
                        }
                    } else {
                        if (handler != null) {
                            handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_UNEXPECTED_ERROR));
                        }
                    }

                } catch (JSONException e) {
                    LogUtils.printStackTrace(e);
                    if (handler != null) {
                        handler.onFailure(e);
                    }
                }
            }

            @Override
            protected void onFailure(Throwable error, JSONObject response) {
                if (handler != null) {
                    handler.onFailure(error);
                }
            }
        };

        ValdelixNetworkHandler loginChainHandler = new ValdelixNetworkHandler() {
            @Override
            public void onSuccess(Object arg) {
                if (arg instanceof Boolean && (boolean)arg) {
                    ValdelixHttpClient httpClient = getHttpClient();

                    HashMap<String, String> params = new HashMap<String, String>();
                    String url;

                    // The UNKNOWN L13 endpoint omits ad_location. ad_model is added on both paths.
                    if (GoogleAdvertisingId.isLimitAdTrackingEnabled() || TextUtils.isEmpty(ValdelixSettings.getUdid())) {
                        url = ValdelixApiUrl.URL.RECOMMEND_L13_UNKNOWN_APP_GET_DISPLAYINFO.getUrl();
                    } else {
                        url = ValdelixApiUrl.URL.RECOMMEND_L13_APP_GET_DISPLAYINFO.getUrl();
                        params.put("ad_location", adLocation);
                    }

                    params.put("ad_model", adModel.getAdModelString());
                    Map<String, String> uaParams = ValdelixSettings.getUaParamsGET();
                    params.putAll(uaParams);

                    httpClient.get(url, params, checkListHandler);
                } else {
                    if (handler != null) {
                        handler.onFailure(new ValdelixException("Login failed"));
                    }
                }
            }

            @Override
            public void onFailure(Throwable error) {
                if (handler != null) {
                    handler.onFailure(error);
                }
            }
        };

        try {
            waitForLogin(loginChainHandler);
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }
    }

    /**
     *  ネイティブ広告対応
     *  バナー型の広告表示を行います
     *  @param activity
     *  @param adLocation
     *  @param pos
     *  @param length
     *  @param vAlign
     *  @param container
     */
    public void openInterstitialNative(final Activity activity, final String adLocation, final Point pos, final int length, final AdVerticalAlign vAlign, final ValdelixListenerContainer container) {
        // Waits until native ads are initialized, looks up the interstitial URL for this location
        // and alignment, then opens a ValdelixAdViewInterstitial on the UI thread.
        if (!Utils.initCheck(container)) {
            return;
        }

        // A null activity is reported as a parameter error before any wait starts, because the
        // UI-thread open needs it.
        if (activity == null) {
            if (container != null) {
                container.OnFailedOpen(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_PARAMETER_ERROR));
            }
            return;
        }
        
        final ValdelixNetworkHandler geturlHandler = new ValdelixNetworkHandler() {
            @Override
            public void onSuccess(Object result) {
                if (result instanceof String) {
                    final String openUrl = (String) result;

                    // A URL of length 0 or 1 counts as no content, as does a closeInterstitialNative
                    // call made while the ad was being prepared.
                    if (openUrl.length() <= 1 || isInterstitialClosed) {
                    	container.OnFailedOpen(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_NO_AD_CONTENT));
                    } else {
                        activity.runOnUiThread(() -> {
                            try {
                                new ValdelixAdViewInterstitial(activity, _sdkType, container).openNative(adLocation, openUrl, pos, length, vAlign);
                            } catch (Exception e) {
                                LogUtils.printStackTrace(e);
                            }
                        });
                    }
                } else {
                    // A lookup result that is not a String is reported as a parameter error.
                    container.OnFailedOpen(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_PARAMETER_ERROR));
                    LogUtils.debug("########## openInterstitialNative parameter error ##########");
                }
            }

            @Override
            public void onFailure(Throwable error) {
                if (container != null) {
                    container.OnFailedOpen(error);
                }
            }
        };

        // The mutex wait calls onFinish(true) once check() passes, i.e. once native ads are
        // initialized. false is reported as VALDELIX_NEED_TO_INITIALIZE.
        ValdelixMutexCheckHandler WaitHandler = new ValdelixMutexCheckHandler() {
            @Override
            public void onFinish(boolean result) {
                if (result) {
                    try {
                        // Exceptions thrown by the URL lookup are only logged.
                        ValdelixAdViewOwn.getOpenInterstitialURL(adLocation, geturlHandler, vAlign);
                    } catch (Exception e) {
                        LogUtils.printStackTrace(e);
                    }
                } else {
                    geturlHandler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
                }
            }

            @Override
            public boolean check() {
                return Utils.isAdNativeInitialized();
            }
        };

        // Cleared before the wait, so a closeInterstitialNative call after this point makes the
        // URL callback report no content.
        isInterstitialClosed = false;
        // Nothing is passed as the first argument. Progress depends only on check() and the
        // onFinish result.
        ValdelixMutex.WaitFor(null, WaitHandler);
    }

    /**
     *  ネイティブ広告対応
     *  動画広告表示を行います
     */
    public void openInterstitialMovieNative(final Activity activity, final String adLocation, final ValdelixListenerContainer container) {
    	
    	// Movie counterpart of openInterstitialNative. It has no close flag, so nothing cancels it
    	// once it starts.
    	if (!Utils.initCheck(container)) {
            return;
        }

        if (activity == null) {
            if (container != null) {
                container.OnFailedOpen(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_PARAMETER_ERROR));
            }
            return;
        }
        
        final ValdelixNetworkHandler geturlHandler = new ValdelixNetworkHandler() {
            @Override
            public void onSuccess(Object result) {
                if (result instanceof String) {
                    final String openUrl = (String) result;
                    LogUtils.debug("########## openInterstitialMovieNative ########## " + openUrl);

                    // A URL shorter than two characters is treated as no content.
                    if (openUrl.length() <= 1) {
                    	container.OnFailedOpen(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_NO_AD_CONTENT));
                    } else {
                        activity.runOnUiThread(() -> {
                            try {
                            	// Plays in a separate activity with autoPlay set to true. The URL
                            	// from the lookup is passed as the video query.
                            	openVideoActivity(activity, openUrl, true, container);
                            } catch (Exception e) {
                                LogUtils.printStackTrace(e);
                            }
                        });
                    }
                } else {
                    container.OnFailedOpen(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_PARAMETER_ERROR));
                    LogUtils.debug("########## openInterstitialNative parameter error ##########");
                }
            }

            @Override
            public void onFailure(Throwable error) {
                if (container != null) {
                    container.OnFailedOpen(error);
                }
            }
        };

        ValdelixMutexCheckHandler WaitHandler = new ValdelixMutexCheckHandler() {
            @Override
            public void onFinish(boolean result) {
                if (result) {
                	// Only the movie path checks limited ad tracking, and it does so after the
                	// wait; it then reports VALDELIX_AD_TRACKING_LIMITED through the failure
                	// path.
                	if (GoogleAdvertisingId.isLimitAdTrackingEnabled()) {
                		geturlHandler.onFailure(new ValdelixException(ErrorCode.VALDELIX_AD_TRACKING_LIMITED));
                		return;
                	}
                    try {
                        // The movie lookup always uses TOP alignment. The caller cannot choose it.
                        ValdelixAdViewOwn.getOpenInterstitialMovie(adLocation, geturlHandler, AdVerticalAlign.TOP);
                    } catch (Exception e) {
                        LogUtils.printStackTrace(e);
                    }
                } else {
                    geturlHandler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
                }
            }

            @Override
            public boolean check() {
                return Utils.isAdNativeInitialized();
            }
        };

        ValdelixMutex.WaitFor(null, WaitHandler);
    }

    /**
     *  ネイティブ広告対応
     *  広告エリアをView配下に表示します
     *  @param activity
     *  @param parent
     *  @param rect
     *  @param adModel
     *  @param adLocation
     *  @param vAlign
     *  @param container
     */
    public void openAdAreaNative(final Activity activity, final ViewGroup parent, final Rect rect, final AdModel adModel, final String adLocation, final AdVerticalAlign vAlign, final ValdelixListenerContainer container) {
        // Waits for native initialization, fetches the area URL, then opens a ValdelixAdViewArea
        // inside parent on the UI thread, unless closeAdAreaNative has been called.
        LogUtils.debug("########## RecommendNetworkCore.openAdAreaNative (" + adLocation + ") ########## ");

        if (!Utils.initCheck(container)) {
             return;
        }

        // The container is used without a null check here, so callers must pass a non-null
        // container.
        if (activity == null) {
            container.OnFailedOpen(ErrorCode.VALDELIX_PARAMETER_ERROR.getValue(), ErrorCode.VALDELIX_PARAMETER_ERROR.getMessage(), new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_PARAMETER_ERROR));
            return;
        }

        final ValdelixNetworkHandler geturlHandler = new ValdelixNetworkHandler() {
            @Override
            public void onFailure(Throwable error) {
                if (container != null) {
                    container.OnFailedOpen(error);
                }
            }

            @Override
            public void onSuccess(Object result) {
                LogUtils.debug("########## RecommendNetworkCore.openAdAreaNative ValdelixNetworkHandler.onSuccess ########## ");
                if (result instanceof String) {
                    final String openUrl = (String)result;

                    // isClosed is checked at three points: before the URL fetch, after it, and
                    // again on the UI thread. A close call during any async step then reports
                    // VALDELIX_NO_AD_CONTENT instead of opening the area.
                    if (openUrl.length() <= 1 ||  isClosed) {
                    	container.OnFailedOpen(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_NO_AD_CONTENT));
                    } else {                    		
                        activity.runOnUiThread(() -> {
                            if (isClosed) {
                                container.OnFailedOpen(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_NO_AD_CONTENT));
                            } else {
                                try {
                                    new ValdelixAdViewArea(activity, _sdkType, container).openNative(parent, rect, adModel, adLocation, vAlign, openUrl);
                                } catch (Exception e) {
                                    LogUtils.printStackTrace(e);
                                }
                            }
                        });
                    }
                } else {
                    // A lookup result that is not a String is reported as a parameter error.
                    container.OnFailedOpen(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_PARAMETER_ERROR));
                    LogUtils.debug("########## openAdAreaNative parameter error ##########");
                }
            }
        };

        ValdelixMutexCheckHandler WaitHandler = new ValdelixMutexCheckHandler() {
            @Override
            public void onFinish(boolean result) {
                LogUtils.debug("########## RecommendNetworkCore.openAdAreaNative ValdelixMutexCheckHandler.onFinish ########## ");
                if (result) {
                    if (isClosed) {
                        container.OnFailedOpen(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_NO_AD_CONTENT));
                    } else {
                        try {
                            // The model's raw value, not its string form, is passed to the URL
                            // lookup, so adModel must be non-null.
                            ValdelixAdViewOwn.getOpenAdAreaUrl(adModel.getAdModel(), adLocation, vAlign, geturlHandler);
                        } catch (Exception e) {
                            LogUtils.printStackTrace(e);
                        }
                    }
                } else {
                    geturlHandler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
                }
            }

            @Override
            public boolean check() {
                return Utils.isAdNativeInitialized();
            }
        };

        // The flag is reset just before waiting, so a close call made before this open does not
        // cancel it. The interstitial has its own flag.
        isClosed = false;
        LogUtils.debug("########## RecommendNetworkCore.openAdAreaNative ValdelixMutex.WaitFor ########## ");
        ValdelixMutex.WaitFor(null, WaitHandler);
    }

    /**
     *  ネイティブ広告対応
     *  広告エリア表示を閉じます
     */
    public void closeAdAreaNative() {
        // This only sets the flag. It cancels pending openAdAreaNative calls but does not close an
        // area that is already shown.
        isClosed = true;
    }

    /**
     *  ネイティブ広告対応
     *  バナー型広告表示を閉じます
     */
    public void closeInterstitialNative() {
        // Cancels pending interstitial opens at their next check of the flag.
        isInterstitialClosed = true;
        // An interstitial already open is closed too.
        for (ValdelixAdViewCore view : ValdelixAdViewUtils.getAllAdViewStack()) {
            // Only interstitial views on the stack are closed; other ad view types stay open.
            if (view instanceof ValdelixAdViewInterstitial) {
                view.close();
            }
        }
    }

    /**
     * These are per-instance flags shared by every pending open of each kind. A later open resets
     * the flag, so a close followed by a new open lets the earlier pending open go ahead as well.
     */
    private boolean isClosed = false;
    private boolean isInterstitialClosed = false;
    
    /**
     * 動画を再生します
     * @param activity
     * @param videoQuery
     * @param container
     */
    public void openVideoView(Activity activity, String videoQuery, ValdelixListenerContainer container) {
    	// Only constructs a ValdelixAdViewVideo for the recommend SDK type; the object is not kept
    	// here.
    	new ValdelixAdViewVideo(activity, container, SdkType.SDK_RECOMMEND, videoQuery, false);
    }

    /**
     * 動画を再生します
     * @param activity
     * @param videoQuery
     * @param autoPlay
     * @param container
     */
    public void openVideoActivity(Activity activity, String videoQuery, boolean autoPlay, ValdelixListenerContainer container) {

        // 画面遷移
        Intent intent = new Intent(activity, ValdelixVideoViewActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        // With CLEAR_TOP and SINGLE_TOP, a video activity already at the top of the task gets the
        // new intent instead of a second copy being stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // A fresh request code links this launch to its listener registration and to the activity
        // result.
        int requestCode = ValdelixWorks.getRequestCode();
        intent.putExtra("requestCode", requestCode);
        intent.putExtra("videoQuery", videoQuery);
        intent.putExtra("sdktype", SdkType.SDK_RECOMMEND.getTypeName());
        intent.putExtra("autoPlay", autoPlay);

        // イベントリスナ設定
        ValdelixCore.deleteWebViewListener(requestCode);
        // Any old listener under this code is removed first. The container is registered before
        // the activity starts, so it can receive the first events.
        ValdelixCore.setWebViewListener(requestCode, container);

        LogUtils.debug("-- RecommendNetworkCore openVideo in Activity --");
        LogUtils.debug("url      :" + videoQuery);

        // The Activity result comes back with the same request code the listener was registered
        // under.
        activity.startActivityForResult(intent, requestCode);
        // 画面遷移アニメーションなし
        activity.overridePendingTransition(0, 0);
    }
    
	/****************
	* 自社広告系
	*****************/

    /**
     * 自社広告のインプレッション情報送信
     * @param adLocation
     * @param adNo
     * @param adKey
     */
    public void showOwnAd(String adLocation, String adNo, String adKey) {
        // Two-argument-shorter form defaulting the ad model to AREA_RECTANGLE.
        showOwnAd(adLocation, AdModel.AREA_RECTANGLE, adNo, adKey);
    }

    /**
     * 自社広告のインプレッション情報送信
     * @param adLocation
     * @param adModel
     * @param adNo
     * @param adKey
     */
    public void showOwnAd(String adLocation, AdModel adModel, String adNo, String adKey) {
        // Missing location, a null model or no Play Services end the call silently. No impression
        // is stored or sent.
        if (TextUtils.isEmpty(adLocation))   { return; }
        if (adModel == null)                 { return; }
        if (!GoogleAdvertisingId.isGooglePlayServiceAvailable()) { return; }

        // The impression id is saved under location+adNo+adKey so touchOwnAd can send the same id.
        // For example "top", "5" and "k" give the key "top5k".
        String impressionId = Utils.getImpressionId();
        SharedPreferences sharedPref = Utils.getSDKSharedPreferences(_sdkType);

        if (sharedPref != null) {
            SharedPreferences.Editor ed = sharedPref.edit();

            ed.putString(adLocation + adNo + adKey, impressionId);
            // apply writes asynchronously. The value is still visible at once to later reads
            // through the same SharedPreferences instance.
            ed.apply();
        }

        // パラメータの準備 (1件ずつ送信)
        List<String> adNoList     = new ArrayList<String>();
        List<String> adKeyList    = new ArrayList<String>();
        List<String> rewardList   = new ArrayList<String>();
        // Each list has one entry, because one impression is sent per call. installFlgList stays
        // empty when the ad number is unknown.
        List<String> installFlgList = new ArrayList<String>();

        adNoList.add(adNo);
        adKeyList.add(adKey);
        rewardList.add("REWARD_NONE");

        // A type of 0 from the lookup falls back to BANNER. The same fallback is used in
        // touchOwnAd, so impression and touch logs agree.
        int adType = ValdelixAdViewOwn.getAdType(adModel.getAdModel(), adLocation);

        if (adType == 0) {
            adType = AdType.BANNER.getType();
        }

        OwnParseList item = ValdelixAdViewOwn.getOwnParseList(adNo);
        if (item != null) {
            // The install flag is "1" or "0" from the parsed own-ad item, and the impression is
            // then sent through AnalysisNetwork.
            installFlgList.add(item.checkInstall() ? "1" : "0");
        }

        // インプレッション情報を送信する
        AnalysisNetwork.showOwnAd(_sdkType, "ad", adType, impressionId, adModel.getAdModel(), adLocation, adNoList, adKeyList, rewardList, installFlgList, null);
    }

    /**
     * 自社広告のタッチ時処理
     * @param activity
     * @param adLocation
     * @param adNo
     * @param adKey
     * @param container
     */
    public void touchOwnAd(Activity activity, String adLocation, String adNo, String adKey, ValdelixListenerContainer container) {
        // Shorter form defaulting the ad model to AREA_RECTANGLE.
        touchOwnAd(activity, adLocation, AdModel.AREA_RECTANGLE, adNo, adKey, container);
    }

    /**
     * 自社広告のタッチ時処理
     * @param activity
     * @param adLocation
     * @param adModel
     * @param adNo
     * @param adKey
     * @param container
     */
    public void touchOwnAd(Activity activity, String adLocation, AdModel adModel, String adNo, String adKey, ValdelixListenerContainer container) {
        // Checks run in order: activity, adLocation, adNo, adKey, adModel, then Play Services.
        // Each failure returns with no touch log. Missing Play Services is reported as
        // VALDELIX_AD_TRACKING_LIMITED.
        if (activity == null) {
            fireOnFailedOpen(container, ErrorCode.VALDELIX_PARAMETER_ERROR);
            return;
        }

        if (TextUtils.isEmpty(adLocation)) { fireOnFailedOpen(container, ErrorCode.VALDELIX_PARAMETER_ERROR); return; }
        if (TextUtils.isEmpty(adNo)) { fireOnFailedOpen(container, ErrorCode.VALDELIX_PARAMETER_ERROR); return; }
        if (TextUtils.isEmpty(adKey)) { fireOnFailedOpen(container, ErrorCode.VALDELIX_PARAMETER_ERROR); return; }
        if (adModel == null) { fireOnFailedOpen(container, ErrorCode.VALDELIX_PARAMETER_ERROR); return; }

        if (!GoogleAdvertisingId.isGooglePlayServiceAvailable()) {
            fireOnFailedOpen(container, ErrorCode.VALDELIX_AD_TRACKING_LIMITED); return;
        }

        // Reuses the id saved by showOwnAd for this location, number and key, and falls back to a
        // new id. If the preferences are null, the id stays null.
        String impressionId = null;
        SharedPreferences sharedPref = Utils.getSDKSharedPreferences(_sdkType);

        if (sharedPref != null) {
            impressionId = sharedPref.getString(adLocation + adNo + adKey, null);

            if (TextUtils.isEmpty(impressionId)) {
                impressionId = Utils.getImpressionId();
            }
        }

        OwnParseList item = ValdelixAdViewOwn.getOwnParseList(adNo);

        // An unknown ad number is reported as no content and returns before the touch log is sent.
        if (item == null) {
            fireOnFailedOpen(container, ErrorCode.VALDELIX_NO_AD_CONTENT);
            return;
        }

        boolean installed = item.checkInstall();
        int bannerType    = 0;

        // Same type lookup and BANNER fallback as showOwnAd.
        bannerType = ValdelixAdViewOwn.getAdType(adModel.getAdModel(), adLocation);
        if (bannerType == 0) {
            bannerType = AdType.BANNER.getType();
        }

        final Activity _activity = activity;
        final ValdelixListenerContainer _container = container;

        // An installed app with both a package and a launch class is started directly. NEW_TASK
        // puts it in its own task.
        if (installed
            && !TextUtils.isEmpty(item.getDefaultPackage())
            && !TextUtils.isEmpty(item.getLaunchClass())) {
            try {
                LogUtils.debug("### webview client: インストール済なので起動します: " + item.getDefaultPackage() + "." + item.getLaunchClass());

                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setClassName(item.getDefaultPackage(), item.getLaunchClass());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            } catch (ActivityNotFoundException anfe) {
                LogUtils.printStackTrace(anfe);
                fireOnFailedOpen(_container, ErrorCode.VALDELIX_APPLICATION_NOT_FOUND);
            } catch (Exception e) {
                LogUtils.printStackTrace(e);
                fireOnFailedOpen(_container, ErrorCode.VALDELIX_UNEXPECTED_ERROR);
            }
        } else if (!TextUtils.isEmpty(item.getTargetUrl())) {
            // Otherwise a non-empty target URL is opened in an SDK WebView created on the UI
            // thread, with JavaScript, DOM storage, database and file access enabled before
            // loading.
            try {
                LogUtils.debug("### webview client: ストアに移動します: " + item.getTargetUrl());

                activity.runOnUiThread(() -> {
                    ValdelixAdViewCore webViewCore = ValdelixWebViewActivity.createWebView(_activity, _sdkType, _container);
                    ValdelixWebViewClient webViewClient = new ValdelixWebViewClient(_activity, _container);

                    // WebViewClient
                    webViewCore.setWebViewClient(webViewClient);

                    // Setting
                    WebSettings s = webViewCore.getSettings();
                    s.setDatabaseEnabled(true);
                    s.setDomStorageEnabled(true);
                    s.setJavaScriptEnabled(true);
                    s.setJavaScriptCanOpenWindowsAutomatically(true);
                    s.setAllowFileAccess(true);

                    webViewCore.loadUrl(item.getTargetUrl());
                });
            } catch (Exception e) {
                LogUtils.printStackTrace(e);
                fireOnFailedOpen(_container, ErrorCode.VALDELIX_UNEXPECTED_ERROR);
            }
        } else {
            // With neither a launch target nor a URL, the touch is reported as an unexpected
            // error. The touch log below is still sent, and adNo must parse as an int for it.
            fireOnFailedOpen(_container, ErrorCode.VALDELIX_UNEXPECTED_ERROR);
        }

        // タッチログ送信
        AnalysisNetwork.touchOwnAd(_sdkType, "ad", bannerType, impressionId, adModel.getAdModel(), adLocation, Integer.parseInt(adNo), adKey, 1, "REWARD_NONE", installed ? 1 : 0, item.getDefaultPackage(), null);
    }

    /**
     * 外部広告の広告表示状態を取得します。<br>
     * @param handler
     */
    public void getExternalAdStatus(ValdelixNetworkHandler handler) {
        // When the init check fails, the method returns at once; the init check takes the handler
        // here.
        if (!Utils.initCheck(handler)) {
            return;
        }
        // No request is made; the status comes from data already held by ValdelixAdViewOwn.
        if (GoogleAdvertisingId.isLimitAdTrackingEnabled()) {
            // Limited ad tracking is reported as a failure rather than as an empty status.
            if (handler != null) {
                handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_AD_TRACKING_LIMITED));
            }
        } else {
            // 広告データ取得
            if (handler != null) {
                handler.onSuccess(ValdelixAdViewOwn.getExternalAdDisplayStatus());
            }
        }
    }

	/**
     * 広告表示国を設定します
     * @param countryCode
     * @param handler
     */
    public void setDestination(String countryCode, final ValdelixNetworkHandler handler){
        // When the init check fails, the method returns at once. It then validates input, posts
        // the country to the D1 endpoint and, on success, rebuilds the native ad caches.
        if(!Utils.initCheck(handler)) return;

        // An empty or null country code fails with a plain message exception rather than a coded
        // error.
        if(TextUtils.isEmpty(countryCode)) {
            if(handler != null) {
                // パラメータエラー
                handler.onFailure(new ValdelixException("countryCode not set"));
            }
            return;
        }

        if (GoogleAdvertisingId.isLimitAdTrackingEnabled()) {
            if (handler != null) {
                // 広告IDが取得できない
                handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_AD_TRACKING_LIMITED));
            }
            return;
        }

        ValdelixHttpClient httpClient = getHttpClient();

        HashMap<String, String> params = new HashMap<String, String>();
        // "system" is fixed to "ad", and UA POST params are merged after it.
        params.put("country_code", countryCode);
        params.put("system", "ad");

        // user-agentの組み立て
        Map<String, String> uaParam = ValdelixSettings.getUaParamsPOST();
        params.putAll(uaParam);

        httpClient.post(ValdelixApiUrl.URL.DESTINATION_D1_REGIST.getUrl(), params, new ValdelixHttpJsonResponseHandler() {
            @Override
            protected void onSuccess(JSONObject response) {
                boolean status;
                try {
                    status = response.getBoolean("status");
                    String error_code = response.getString("error_code");
                    // Same success rule as the install API: status true and error_code
                    // "100000000".
                    if (status == true && "100000000".equals(error_code)) {

                        // Stored ad data and the JSON cache are cleared, then rebuilt through
                        // RecommendNetwork.makeNativeAdDataCache. The caller is told success
                        // without waiting for the rebuild, whose outcome is ignored.
                        ValdelixAdViewOwn.clearAllData();
                        ValdelixAdViewOwn.removeJsonCache();

                        // キャッシュを作り直す
                        RecommendNetwork.makeNativeAdDataCache(new ValdelixNetworkHandler() {
                            @Override
                            public void onSuccess(Object response) {
                            }

                            @Override
                            public void onFailure(Throwable error) {
                            }
                        });

                        if (handler != null) {
                            handler.onSuccess("success");
                        }
                    } else {
                        if (handler != null) {
                            // The server's "message" becomes the exception text. If that key is
                            // missing, the JSONException is passed to the handler instead.
                            handler.onFailure(new ValdelixException(response.getString("message")));
                        }
                    }
                } catch (JSONException e) {
                    LogUtils.printStackTrace(e);

                    if (handler != null) {
                        handler.onFailure(e);
                    }
                }
            }

            @Override
            protected void onFailure(Throwable error, JSONObject response) {
                if (handler != null) {
                    handler.onFailure(error);
                }
            }
        });
    }

    /**
     * Reports a failed open to both listener kinds that are set, each with its own new exception.
     * A null container or unset listeners do nothing.
     */
    private void fireOnFailedOpen(ValdelixListenerContainer container, ErrorCode code) {
        if (container != null) {
            if (container.getwebViewListener() != null) {
                container.getwebViewListener().OnFailedOpen(new ValdelixException(code));
            }

            if (container.getwebViewListener2() != null) {
                container.getwebViewListener2().onFailedOpen(container, code.getValue(), code.getMessage(), new ValdelixException(code));
            }
        }
    }
}
