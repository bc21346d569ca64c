/*
 * Robolectric tests that drive RecommendNetworkCore's native-ad opens against the server kept by
 * AdSdkRule. Most tests first build the native data cache and wait until the template files are on
 * disk. They then open an interstitial or area view, find the WebView under the activity's
 * content, read the rendered HTML file it loaded, and check the requests the server logged. Failed
 * opens reach the shared listener container and are collected in order in failures, which tests
 * compare as lists of error-code names. reparse edits the cached L14 JSON between opens, and
 * restart drops memory and the JSON cache while the SDK's SharedPreferences are kept.
 */
package jp.valdelix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import jp.valdelix.sdk.common.ValdelixCache;
import jp.valdelix.sdk.common.ValdelixConsts.AdModel;
import jp.valdelix.sdk.common.ValdelixConsts.AdVerticalAlign;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.ValdelixWebViewListener;
import jp.valdelix.sdk.common.adview.ValdelixAdViewArea;
import jp.valdelix.sdk.common.adview.ValdelixAdViewInterstitial;
import jp.valdelix.sdk.common.adview.ValdelixAdViewOwn;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.StorageFileManager;
import jp.valdelix.sdk.common.util.Utils;
import jp.valdelix.sdk.recommend.RecommendNetwork;
import jp.valdelix.sdk.recommend.RecommendNetworkConsts;
import jp.valdelix.sdk.recommend.RecommendNetworkCore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Native (template) ads: the data cache, the interstitial and area opens, a click, the display limits. */
@RunWith(RobolectricTestRunner.class)
public class NativeAdTest {
    /**
     * Server request paths read back through request(): L12 is expected to carry the drawn ad ids,
     * and AN2 the appli ids and the impression id.
     */
    private static final String L12 = "recommend_l12_app_read_regustread";
    private static final String AN2 = "analysis_an2_impression_regist";

    @Rule public AdSdkRule sdk = new AdSdkRule();

    /**
     * Synchronized, so the listener's adds and the test thread's polling in awaitFailures and its
     * final list comparison all go through one lock.
     */
    private final List<String> failures = Collections.synchronizedList(new ArrayList<>());
    /**
     * The listener records each failed open's error-code name in arrival order; the other
     * callbacks do nothing.
     */
    private final ValdelixListenerContainer container = new ValdelixListenerContainer(null, null, null, new ValdelixWebViewListener() {
        @Override public void OnOpened() { }
        @Override public void OnClosed() { }
        @Override public void OnLoaded() { }
        @Override public void OnClosedWithError(int errorCode, String description) { }
        @Override public void OnFailedOpen(ValdelixException e) { failures.add(e.getErrorCode().name()); }
    });
    private RecommendNetworkCore core;
    private Activity activity;
    private RelativeLayout parent;

    /**
     * A change to the L14 object applied before reparse rebuilds; declaring JSONException lets the
     * lambdas call getJSONObject, put and the like directly.
     */
    private interface Edit {
        void apply(JSONObject l14) throws JSONException;
    }

    /**
     * Each test gets a fresh core and activity, and a RelativeLayout as content view, so area ads
     * attached to it are found by opened() under android.R.id.content.
     */
    @Before
    public void newProcess() {
        core = new RecommendNetworkCore();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        parent = new RelativeLayout(activity);
        activity.setContentView(parent);
    }

    /** RecommendNetwork.makeNativeAdDataCache; returns its failure, null on success. */
    private static Throwable build() {
        // Holds "ok" after onSuccess or the Throwable after onFailure; stays null until one of
        // them fires, which is what the await polls for.
        AtomicReference<Object> result = new AtomicReference<>();
        RecommendNetwork.makeNativeAdDataCache(new ValdelixNetworkHandler() {
            @Override public void onSuccess(Object response) { result.set("ok"); }
            @Override public void onFailure(Throwable error) { result.set(error); }
        });
        AdSdkRule.await(() -> result.get() != null);
        // The success marker is not a Throwable, so success yields null and any failure yields its
        // error.
        return result.get() instanceof Throwable ? (Throwable) result.get() : null;
    }

    /** The native data built and its templates on disk, ready for the opens. */
    private static void ready() {
        build();
        // build's answer is discarded; readiness is judged only by these three template files
        // existing in the cache dir.
        AdSdkRule.await(() -> cached("banner2.html") && cached("icon3.html") && cached("interstitial5.html"));
    }

    /** Changes the L14 the SDK keeps in memory and parses it again, as a later build does. */
    private static void reparse(Edit edit) throws JSONException {
        // Edits the very object the cache holds under the L14 key, so the edit is what the next
        // build parses; clearAllData then drops the parsed state and ready() rebuilds it.
        edit.apply((JSONObject) ValdelixCache.getCache(ValdelixAdViewOwn.get_L14_AD_DATA_DISPLAY_FOR_KEY()));
        ValdelixAdViewOwn.clearAllData();
        ready();
    }

    /**
     * Linear search returning the first element whose int field equals value; getInt throws
     * JSONException if an element lacks the key, and no match throws an AssertionError naming key
     * and value.
     */
    private static JSONObject item(JSONArray items, String key, int value) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getInt(key) == value) {
                return items.getJSONObject(i);
            }
        }
        throw new AssertionError(key + " " + value);
    }

    private static JSONArray specs(JSONObject l14, String list) throws JSONException {
        return l14.getJSONObject("interstitial_spec_list").getJSONArray(list);
    }

    private static boolean cached(String path) {
        // The path is plain concatenation onto the cache dir string, the same way page() builds
        // its expected prefix.
        return new File(StorageFileManager.getCacheDir() + path).isFile();
    }

    /**
     * Depth-first over the view tree, returning the first WebView in child order, or null when
     * there is none.
     */
    private static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        // The instanceof check sits in the loop condition, so a plain View ends the loop before
        // any cast.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The ad view once it has loaded its page. */
    private WebView opened() {
        View content = activity.findViewById(android.R.id.content);
        // webView is looked up again on each poll because the view is attached asynchronously, and
        // the wait also needs a loaded URL, not just the view.
        AdSdkRule.await(() -> webView(content) != null && shadowOf(webView(content)).getLastLoadedUrl() != null);
        return webView(content);
    }

    /** The rendered page the view loaded. */
    private static String page(WebView view) throws Exception {
        String url = shadowOf(view).getLastLoadedUrl();
        // The page must be a file in the cache dir whose name starts with "_"; the URL itself is
        // the failure message.
        assertTrue(url, url.startsWith("file://" + StorageFileManager.getCacheDir() + "_"));
        return new String(Files.readAllBytes(new File(url.substring(7, url.indexOf('?'))).toPath()), StandardCharsets.UTF_8);
    }

    /** The ads the page got as [[SDK_APPS]]. */
    private static JSONArray apps(WebView view) throws Exception {
        String page = page(view);
        // 11 is the length of "var apps = ", so the parsed text is the JSON array literal between
        // it and ";\r\nvar align".
        return new JSONArray(page.substring(page.indexOf("var apps = ") + 11, page.indexOf(";\r\nvar align")));
    }

    /** The n-th request received on path (from 1), once it has come. */
    private Map<String, String> request(String path, int n) {
        // n counts from 1; the wait is for at least n logged requests, then index n-1 is returned.
        AdSdkRule.await(() -> sdk.server.requests(path).size() >= n);
        return sdk.server.requests(path).get(n - 1);
    }

    private void awaitFailures(int count) {
        // Waits for at least count failures; any extra failures are caught later by the exact list
        // comparisons.
        AdSdkRule.await(() -> failures.size() >= count);
    }

    private static SharedPreferences prefs() {
        // The preferences the SDK uses for its own type; restart does not clear them, so the test
        // can read and rewrite what the SDK saved.
        return Utils.getSDKSharedPreferences(RecommendNetworkConsts.sdkType);
    }

    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Registers the package with the shadow package manager, so the SDK's installed-app checks
        // see it as installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** A new process of the game on the same device: the SDK set up again, nothing in memory. */
    private void restart() {
        // Setup runs with nulls and then with the application and the server base; only memory and
        // the JSON cache are dropped, so counts saved in SharedPreferences are what the rebuild
        // restores.
        ValdelixSettings.setup(null, null);
        ValdelixSettings.setup(RuntimeEnvironment.getApplication(), sdk.base);
        ValdelixAdViewOwn.clearAllData();
        ValdelixAdViewOwn.removeJsonCache();
        ready();
    }

    private static int displayCount(String appliId) {
        return ValdelixAdViewOwn.getOwnParseList(appliId).getDisplayCnt();
    }

    @Test
    public void nativeDataCacheFetchesTheDataAndFilesAndRestoresTodaysCounts() {
        // Saved lottery data dated today with display_cnt 4 for appli 1501; because the date
        // matches, the build is expected to restore that 4, as checked below.
        prefs().edit().putString(ValdelixAdViewOwn.get_LOTTERY_AD_DATA_FOR_KEY(), "{\"ad_display_data\":[{\"ad_id\":501,\"appli_id\":\"1501\",\"display_cnt\":4}],"
                + "\"ad_location_data\":[],\"date\":\"" + Utils.getDateString() + "\"}").commit();
        // Unlike the static build(), this call gives no answer, so completion is judged by the
        // files on disk.
        core.makeNativeAdDataCache();
        // Every template, image, media-player and movie file the fixture's data points to; the
        // wait ends only when all twelve exist.
        String[] files = {"banner2.html", "icon3.html", "interstitial5.html", "res/billboard_jp.png", "res/icon_1.png", "res/icon_4.png",
                "res/interstitial_1.png", "res/interstitial_2.png", "res/poster_2.png", "media_player/play.png", "media_player/sound_on.png", "movie/clip.mp4"};
        AdSdkRule.await(() -> {
            for (String file : files) {
                if (!cached(file)) {
                    return false;
                }
            }
            return true;
        });
        assertTrue(ValdelixAdViewOwn.IsInitialize());
        assertEquals(4, displayCount("1501"));
        // A single L15 request shows the templates were fetched once for the whole build.
        assertEquals(1, sdk.server.requests("recommend_l15_app_get_disp_template").size());

        // With memory and the JSON cache dropped and the server stopped, a rebuild must report a
        // failure and leave the SDK uninitialized.
        ValdelixAdViewOwn.clearAllData();
        ValdelixAdViewOwn.removeJsonCache();
        sdk.server.stop();
        assertNotNull(build());
        assertFalse(ValdelixAdViewOwn.IsInitialize());
    }

    @Test
    public void interstitialNativeOpensTheDrawnAdRenderedAndLogsAndCountsIt() throws Exception {
        ready();
        core.openInterstitialNative(activity, "stage_end", new Point(0, 0), 0, AdVerticalAlign.BOTTOM, container);
        WebView view = opened();
        assertTrue(view instanceof ValdelixAdViewInterstitial);
        String page = page(view);
        // BOTTOM is expected to render as "var align = 2;", with the impression and the location
        // written into data attributes.
        assertTrue(page.contains("data-impression=\"") && page.contains("var align = 2;") && page.contains("data-ad-location=\"stage_end\""));
        // No "[[" left means every placeholder, such as [[SDK_APPS]], was replaced.
        assertFalse(page.contains("[["));
        JSONObject ad = apps(view).getJSONObject(0);
        assertEquals(1, apps(view).length());
        // The single drawn ad's id must be what the read registration sent, its appli id what the
        // impression sent, and its display count must now be 1.
        assertEquals(String.valueOf(ad.getInt("ad_id")), request(L12, 1).get("ad_id_list[]"));
        assertEquals(ad.getString("appli_id"), request(AN2, 1).get("appli_id_to[0]"));
        assertEquals(1, displayCount(ad.getString("appli_id")));
        assertTrue(failures.isEmpty());
        core.closeInterstitialNative();
        // Closing must remove the view from the content tree, which is checked asynchronously.
        AdSdkRule.await(() -> webView(activity.findViewById(android.R.id.content)) == null);
    }

    @Test
    public void interstitialNativeSaysWhyNothingOpens() throws Exception {
        ready();
        // A "pause" open, then a "stage_end" open closed at once; the two are expected to end as
        // the first two VALDELIX_NO_AD_CONTENT entries.
        core.openInterstitialNative(activity, "pause", null, 0, null, container);
        core.openInterstitialNative(activity, "stage_end", null, 0, null, container);
        core.closeInterstitialNative();
        awaitFailures(2);
        // A movie_url in a form other than the scheme URL used below; the movie open is expected
        // to fail as the third entry, VALDELIX_PARAMETER_ERROR.
        reparse(l14 -> item(l14.getJSONArray("list"), "ad_id", 502).put("movie_url", "movie_url=clip.mp4"));
        core.openInterstitialMovieNative(activity, "stage_end", container);
        awaitFailures(3);
        reparse(l14 -> {
            // 502 has a movie again, so the movie open below meets the zero priorities, not an empty draw.
            item(l14.getJSONArray("list"), "ad_id", 502).put("movie_url", "valdelix://ext-app:80/movie?movie_url=clip.mp4");
            JSONArray display = specs(l14, "ad_display_spec");
            for (int i = 0; i < display.length(); i++) {
                display.getJSONObject(i).put("priority", 0);
            }
        });
        // With every display priority at 0, both the plain and the movie open are expected to fail
        // with VALDELIX_PARAMETER_ERROR.
        core.openInterstitialNative(activity, "stage_end", null, 0, null, container);
        core.openInterstitialMovieNative(activity, "stage_end", container);
        awaitFailures(5);
        // frequency_m 0 on the ad_type 5 location spec is expected to give
        // VALDELIX_FREQUENCY_ZERO.
        reparse(l14 -> item(specs(l14, "ad_location_display_spec"), "ad_type", 5).put("frequency_m", 0));
        core.openInterstitialNative(activity, "stage_end", null, 0, null, container);
        awaitFailures(6);
        assertEquals(List.of("VALDELIX_NO_AD_CONTENT", "VALDELIX_NO_AD_CONTENT", "VALDELIX_PARAMETER_ERROR", "VALDELIX_PARAMETER_ERROR",
                "VALDELIX_PARAMETER_ERROR", "VALDELIX_FREQUENCY_ZERO"), failures);
        assertNull(webView(activity.findViewById(android.R.id.content)));
    }

    @Test
    public void adAreaNativeShowsTheIconsAndRegistersEveryOneRead() throws Exception {
        ready();
        core.openAdAreaNative(activity, parent, null, AdModel.AREA_RECTANGLE, "menu", AdVerticalAlign.TOP, container);
        WebView view = opened();
        assertTrue(view instanceof ValdelixAdViewArea && view.getParent() == parent);
        assertTrue(view.getSettings().getAllowFileAccess());
        JSONArray apps = apps(view);
        Set<String> shown = new HashSet<>();
        Set<String> shownAppli = new HashSet<>();
        for (int i = 0; i < apps.length(); i++) {
            shown.add(String.valueOf(apps.getJSONObject(i).getInt("ad_id")));
            shownAppli.add(apps.getJSONObject(i).getString("appli_id"));
        }
        assertEquals(Set.of("301", "302", "303", "304"), shown);
        Map<String, String> read = request(L12, 1);
        // Removing ad_type leaves only the ad_id entries, so the remaining values must be exactly
        // the shown ids.
        assertEquals("3", read.remove("ad_type"));
        assertEquals(shown, new HashSet<>(read.values()));
        Map<String, String> display = request(AN2, 1);
        // Four impression indexes, 0 to 3, must carry the four shown appli ids.
        assertEquals(shownAppli, Set.of(display.get("appli_id_to[0]"), display.get("appli_id_to[1]"), display.get("appli_id_to[2]"), display.get("appli_id_to[3]")));
    }

    @Test
    public void theAdsAnAreaRegistersReadCountNoMoreAsUnread() {
        ready();
        // Four unread before the open; waiting for the L12 request before asking again makes the
        // second count see the registration.
        assertEquals(4, RecommendNetworkCoreTest.call(h -> core.getUnreadCount(AdModel.AREA_RECTANGLE, "menu", h)).result);
        core.openAdAreaNative(activity, parent, null, AdModel.AREA_RECTANGLE, "menu", null, container);
        request(L12, 1);
        assertEquals(0, RecommendNetworkCoreTest.call(h -> core.getUnreadCount(AdModel.AREA_RECTANGLE, "menu", h)).result);
    }

    @Test
    public void adAreaNativeShowsNothingWhenSwitchedOffOrClosed() throws Exception {
        // Opened before ready(), then closed; the one failure waited for below is expected to be
        // VALDELIX_NO_AD_CONTENT.
        core.openAdAreaNative(activity, parent, null, AdModel.AREA_RECTANGLE, "title", null, container);
        core.closeAdAreaNative();
        ready();
        awaitFailures(1);
        // Status 0 on the ad_model 1 entry of banner_display_status_list; the next open must also
        // fail, add no child and send no L12 request.
        reparse(l14 -> item(l14.getJSONArray("banner_display_status_list"), "ad_model", 1).put("status", 0));
        core.openAdAreaNative(activity, parent, null, AdModel.AREA_RECTANGLE, "title", null, container);
        awaitFailures(2);
        assertEquals(List.of("VALDELIX_NO_AD_CONTENT", "VALDELIX_NO_AD_CONTENT"), failures);
        assertEquals(0, parent.getChildCount());
        assertTrue(sdk.server.requests(L12).isEmpty());
    }

    @Test
    public void closingTheInterstitialLeavesAnAreaOpening() {
        // The area open comes before the data is ready, and closeInterstitialNative must not
        // cancel it: once ready() runs, the area view still appears with no failure.
        core.openAdAreaNative(activity, parent, null, AdModel.AREA_RECTANGLE, "menu", null, container);
        core.closeInterstitialNative();
        ready();
        assertTrue(opened() instanceof ValdelixAdViewArea);
        assertTrue(failures.isEmpty());
    }

    @Test
    public void aClickFollowsTheAdsSendLinkWithTheFieldsThePageGot() throws Exception {
        ready();
        core.openAdAreaNative(activity, parent, null, AdModel.AREA_RECTANGLE, "title", null, container);
        WebView view = opened();
        JSONObject ad = apps(view).getJSONObject(0);
        // true means the SDK handles the ad's target_url itself rather than letting the view load
        // it.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, ad.getString("target_url")));
        Map<String, String> click = request("analysis_an3_click_regist", 1);
        assertEquals(ad.getString("appli_id"), click.get("appli_id_to"));
        assertEquals("title", click.get("ad_location"));
        // The click must reuse the impression id the AN2 request sent for the same page.
        assertEquals(request(AN2, 1).get("impression_id"), click.get("impression_id"));
        // After logging the click, the view is expected to load the l5 click URL on the server
        // base, carrying the ad's id as ad_id_to.
        AdSdkRule.await(() -> shadowOf(view).getLastLoadedUrl().startsWith(sdk.base + "/recommend_l5_app_click_regist?"));
        assertTrue(shadowOf(view).getLastLoadedUrl().contains("&ad_id_to=" + ad.getInt("ad_id") + "&"));
    }

    @Test
    public void displayLimitsHoldAndTodaysCountsSurviveARestartUntilTheNextDay() throws Exception {
        install("com.example.castlesiege");
        ready();
        reparse(l14 -> {
            // 501 set to a daily maximum of 1 with installed_ad_display_flg 1 (its app is
            // installed above), and 502's end_date set in the past, so 501 is the only one drawn
            // once.
            item(specs(l14, "ad_display_spec"), "ad_id_to", 501).put("installed_ad_display_flg", 1).put("max_display_count_daily", 1);
            item(l14.getJSONArray("list"), "ad_id", 502).getJSONObject("external_ad_disp_mng").put("end_date", "2001-01-01 00:00:00");
        });
        core.openInterstitialNative(activity, "stage_end", null, 0, null, container);
        assertEquals("501", request(L12, 1).get("ad_id_list[]"));
        // The second open must fail and send no second L12 request.
        core.openInterstitialNative(activity, "stage_end", null, 0, null, container);
        awaitFailures(1);
        assertEquals(1, sdk.server.requests(L12).size());

        restart();
        // After a restart the saved count of 1 survives for the same day.
        assertEquals(1, displayCount("1501"));
        String key = ValdelixAdViewOwn.get_LOTTERY_AD_DATA_FOR_KEY();
        // Backdating the saved date makes the next restart treat the counts as stale, so the count
        // drops to 0.
        prefs().edit().putString(key, new JSONObject(prefs().getString(key, null)).put("date", "2001-01-01").toString()).commit();
        restart();
        assertEquals(0, displayCount("1501"));
    }

    @Test
    public void adTextRendersIntactWhateverItHolds() throws Exception {
        // The title holds $, backslash, quotes and a pipe, characters special in Java regex
        // replacement strings and in JavaScript string literals; NS "n$0" and a newline in the
        // description are checked the same way.
        String title = "Gold \"$1\" | Silver \\ Bronze";
        ready();
        reparse(l14 -> {
            l14.put("NS", "n$0");
            item(l14.getJSONArray("list"), "ad_id", 201).put("title", title).put("description", "one\ntwo");
        });
        core.openAdAreaNative(activity, parent, null, AdModel.AREA_RECTANGLE, "title", null, container);
        WebView view = opened();
        assertTrue(page(view).contains("data-ns=\"n$0\""));
        JSONObject ad = apps(view).getJSONObject(0);
        assertEquals(title, ad.getString("title"));
        assertEquals("one\ntwo", ad.getString("description"));
    }

    @Test
    public void anInterstitialWithoutASpecIsNeverDrawn() throws Exception {
        ready();
        // With the entry at index 1 of ad_display_spec removed, the draw is expected to give 501.
        reparse(l14 -> specs(l14, "ad_display_spec").remove(1));
        core.openInterstitialNative(activity, "stage_end", null, 0, null, container);
        assertEquals("501", request(L12, 1).get("ad_id_list[]"));
    }

    @Test
    public void theTargetingRatesOfANewL14ReplaceTheOldOnes() throws Exception {
        ready();
        // Targeting on, with rate 100 for ad_type 5, so the first open draws an ad; the second
        // reparse sets that rate to 0 and the open must then fail with VALDELIX_NO_AD_CONTENT.
        reparse(l14 -> l14.getJSONObject("targeting_info").put("targeting_flg", 1).put("find_flg", 1).put("display_flg", 1)
                .put("level_rating_list", new JSONArray().put(new JSONObject().put("ad_type", 5).put("rate", 100))));
        core.openInterstitialNative(activity, "stage_end", null, 0, null, container);
        request(L12, 1);
        reparse(l14 -> l14.getJSONObject("targeting_info").getJSONArray("level_rating_list").getJSONObject(0).put("rate", 0));
        core.openInterstitialNative(activity, "stage_end", null, 0, null, container);
        awaitFailures(1);
        assertEquals(List.of("VALDELIX_NO_AD_CONTENT"), failures);
    }

    @Test
    public void aReadRegistrationLostWithTheNetworkIsOnlyLogged() throws Exception {
        ready();
        // The server stops after the data is ready, so both opens are expected to report
        // VALDELIX_UNEXPECTED_ERROR.
        sdk.server.stop();
        core.openAdAreaNative(activity, parent, null, AdModel.AREA_RECTANGLE, "menu", null, container);
        core.openInterstitialNative(activity, "stage_end", null, 0, null, container);
        awaitFailures(2);
        assertEquals(List.of("VALDELIX_UNEXPECTED_ERROR", "VALDELIX_UNEXPECTED_ERROR"), failures);
    }
}
