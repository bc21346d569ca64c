/*
 * Robolectric tests of RecommendNetworkCore's handler-based calls against the AdSdkRule server.
 * Each asynchronous call goes through call(), which passes an Answer and waits until onSuccess or
 * onFailure marks it done. The tests then check the result or error and the requests the server
 * logged by path. install() adds packages to the shadow package manager, and
 * AdvertisingIdClient.setAnswer switches the advertising id and flag the SDK reads. Answer and
 * call are package-visible, and NativeAdTest reuses call.
 */
package jp.valdelix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.net.ConnectException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import jp.valdelix.sdk.common.ValdelixConsts.AdModel;
import jp.valdelix.sdk.common.ValdelixConsts.ExternalAdDisplayFlg;
import jp.valdelix.sdk.common.ValdelixErrors.ErrorCode;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ValdelixListenerContainer.ValdelixWebViewListener2;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.ValdelixWebViewListener;
import jp.valdelix.sdk.common.adview.ValdelixAdViewOwn;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.Adid;
import jp.valdelix.sdk.common.util.Utils;
import jp.valdelix.sdk.recommend.RecommendNetwork.AdDisplayStatus;
import jp.valdelix.sdk.recommend.RecommendNetworkConsts;
import jp.valdelix.sdk.recommend.RecommendNetworkCore;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The game's calls into RecommendNetworkCore, against the stand-in ad server. */
@RunWith(RobolectricTestRunner.class)
public class RecommendNetworkCoreTest {
    @Rule public AdSdkRule sdk = new AdSdkRule();

    private final Application app = RuntimeEnvironment.getApplication();
    private RecommendNetworkCore core;

    /** What the SDK reported to a handler. */
    static class Answer implements ValdelixNetworkHandler {
        /**
         * Volatile, because the callbacks may run on another thread while the test polls done;
         * each callback writes done last, so a reader that sees done also sees result or error.
         */
        volatile Object result;
        volatile Throwable error;
        volatile boolean done;

        @Override public void onSuccess(Object r) { result = r; done = true; }
        @Override public void onFailure(Throwable e) { error = e; done = true; }
    }

    /** Makes the call and waits for its answer. */
    static Answer call(Consumer<ValdelixNetworkHandler> call) {
        Answer a = new Answer();
        call.accept(a);
        AdSdkRule.await(() -> a.done);
        return a;
    }

    /**
     * Throws ClassCastException if the error is not a ValdelixException.
     */
    static ErrorCode code(Throwable error) {
        return ((ValdelixException) error).getErrorCode();
    }

    @Before
    public void setUp() {
        core = new RecommendNetworkCore();
    }

    private List<Map<String, String>> sent(String path) {
        return sdk.server.requests(path);
    }

    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void initializeRegistersTheInstallWithTheStoredReferralOnce() {
        // Stored referral values; the trace below shows the third argument sent as category_id 1
        // and the fourth as ad_type 2.
        new Adid(RecommendNetworkConsts.sdkType).writeAdId("201", "JP", "1", "2");
        assertEquals("test-adid-0001", call(core::initialize).result);

        Map<String, String> l1 = sent("recommend_l1_app_install").get(0);
        assertEquals("201 2 1 test-adid-0001", l1.get("ad_id_from") + " " + l1.get("ad_type") + " " + l1.get("category_id") + " " + l1.get("udid"));
        assertEquals("1", core.getInitializeFlg());
        assertTrue(Utils.getSDKSharedPreferences(RecommendNetworkConsts.sdkType).getBoolean(RecommendNetworkConsts.getSharedPrefKeyInstallFlg(), false));
        // The stored referral is gone after the install registration, so reading it back yields
        // null.
        assertNull(call(new Adid(RecommendNetworkConsts.sdkType)::getAdId).result);

        // Answered at once from the init flag, nothing sent.
        Answer again = new Answer();
        core.initialize(again);
        assertEquals("test-adid-0001", again.result);
        assertEquals(1, sent("common_c1_category_country").size());
    }

    @Test
    public void initializeWithoutTrackingPostsNoInstall() {
        // With the flag set to true, initialize still succeeds and sets the init flag, but no
        // install is posted.
        AdvertisingIdClient.setAnswer("test-adid-0001", true);
        assertEquals("test-adid-0001", call(core::initialize).result);
        assertEquals("1", core.getInitializeFlg());

        // Clearing the preferences drops the init flag, so the next initialize sends c1 again;
        // with no advertising id it answers "".
        Utils.getSDKSharedPreferences(RecommendNetworkConsts.sdkType).edit().clear().commit();
        AdvertisingIdClient.setAnswer(null, false);
        assertEquals("", call(core::initialize).result);
        assertEquals(2, sent("common_c1_category_country").size());
        assertEquals(0, sent("recommend_l1_app_install").size());
    }

    @Test
    public void initializeFailuresReachTheGameAndLeaveItUninitialized() throws Exception {
        // A base path the server does not serve; the error message must start with "HTTP 404 " and
        // the init flag must stay null.
        ValdelixSettings.setup(app, sdk.base + "/gone");
        assertTrue(call(core::initialize).error.getMessage().startsWith("HTTP 404 "));
        assertNull(core.getInitializeFlg());

        int closedPort;
        // Binds a free port and closes it at once, so nothing listens there and the connect fails
        // with ConnectException.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        ValdelixSettings.setup(app, "http://127.0.0.1:" + closedPort);
        assertTrue(call(core::initialize).error instanceof ConnectException);
    }

    @Test
    public void unreadCountLogsInThenCountsTheAdsOfTheLocation() {
        // The first count logs in once, then asks L11 with the location, giving 4.
        assertEquals(4, call(h -> core.getUnreadCount(AdModel.AREA_RECTANGLE, "menu", h)).result);
        assertEquals(1, sent("recommend_la1_login").size());
        assertEquals("menu", sent("recommend_l11_app_read_checkallread").get(0).get("ad_location"));

        // Unknown user: no location sent, every ad of the country counts.
        AdvertisingIdClient.setAnswer(null, false);
        assertEquals(7, call(h -> core.getUnreadCount(AdModel.AREA_RECTANGLE, "menu", h)).result);
        assertEquals(1, sent("recommend_l11_unknown_app_read_checkallread").size());
    }

    @Test
    public void adDisplayStatusGivesBannerStatusAndUnreadCount() {
        // For INTERSTITIAL at stage_end the fixture gives banner status 1 and 2 unread.
        AdDisplayStatus status = (AdDisplayStatus) call(h -> core.getAdDisplayStatus(AdModel.INTERSTITIAL, "stage_end", h)).result;
        assertEquals(1, status.getBannerDisplayStatus());
        assertEquals(2, status.getUnreadCount());
    }

    @Test
    public void installedPackagesCacheKeepsTheInstalledAppsAdIds() {
        install("com.example.catcafe");
        core.makeInstalledPackagesCache();
        // The cache is filled asynchronously, so the test waits until the installed app's ad id,
        // 302, is the only one listed.
        AdSdkRule.await(() -> List.of("302").equals(RecommendNetworkCore.getInstalledAdidList()));
    }

    @Test
    public void adDataAndTemplatesAreFetchedOnceThenServedFromTheCache() {
        // The fixture's L14 has 7 ads and L15 has 3 templates; the repeated calls must succeed
        // without a second request to either path.
        JSONObject l14 = (JSONObject) call(core::getAdDataList_L14).result;
        assertEquals(7, l14.optJSONArray("list").length());
        assertEquals(3, ((JSONObject) call(core::getAdDataTemplate_L15).result).optJSONArray("list").length());
        assertNull(call(core::getAdDataList_L14).error);
        assertNull(call(core::getAdDataTemplate_L15).error);
        assertEquals(1, sent("recommend_l14_app_data_for_display").size());
        assertEquals(1, sent("recommend_l15_app_get_disp_template").size());
    }

    @Test
    public void destinationRebuildsTheAdDataForTheNewCountry() {
        call(core::getAdDataList_L14);
        assertNotNull(ValdelixAdViewOwn.getOwnParseList("1201"));

        // After setting the destination, the wait is for the rebuilt data: appli 1201 disappears
        // and 1211 appears, while an unknown code fails with its message.
        assertEquals("success", call(h -> core.setDestination("US", h)).result);
        AdSdkRule.await(ValdelixAdViewOwn::IsInitialize);
        assertNull(ValdelixAdViewOwn.getOwnParseList("1201"));
        assertNotNull(ValdelixAdViewOwn.getOwnParseList("1211"));

        assertEquals("unknown country_code: FR", call(h -> core.setDestination("FR", h)).error.getMessage());
    }

    @Test
    public void externalAdStatusIsDrawnUnlessTrackingIsLimited() {
        call(core::getAdDataList_L14);
        Set<Object> drawn = new HashSet<>();
        // The external status is a random draw, so up to 200 calls are made until both values have
        // appeared.
        for (int i = 0; i < 200 && drawn.size() < 2; i++) {
            drawn.add(call(core::getExternalAdStatus).result);
        }
        assertEquals(Set.of(ExternalAdDisplayFlg.EXTERNAL_DISPLAY_ON.getValue(), ExternalAdDisplayFlg.EXTERNAL_DISPLAY_OFF.getValue()), drawn);

        // With the flag set to true the call fails with VALDELIX_AD_TRACKING_LIMITED instead of
        // drawing.
        AdvertisingIdClient.setAnswer("test-adid-0001", true);
        assertEquals(ErrorCode.VALDELIX_AD_TRACKING_LIMITED, code(call(core::getExternalAdStatus).error));
    }

    @Test
    @Config(shadows = ShadowWebViewLoads.class)
    public void ownAdImpressionAndTouchAreLoggedAndTheTouchOpensTheAd() {
        call(core::getAdDataList_L14);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // Impression, then touch, for appli 1201 with creative c1; the click must carry
        // install_flg 0 and the impression id the impression sent.
        core.showOwnAd("title", "1201", "c1");
        core.touchOwnAd(activity, "title", "1201", "c1", null);
        AdSdkRule.await(() -> sent("analysis_an2_impression_regist").size() + sent("analysis_an3_click_regist").size() == 2);
        Map<String, String> an2 = sent("analysis_an2_impression_regist").get(0);
        Map<String, String> an3 = sent("analysis_an3_click_regist").get(0);
        assertEquals("1201 c1 0 2", an2.get("appli_id_to[0]") + " " + an2.get("creative_id[0]") + " " + an2.get("install_flg[0]") + " " + an2.get("ad_type"));
        assertEquals("1201 c1 0 " + an2.get("impression_id"), an3.get("appli_id_to") + " " + an3.get("creative_id") + " " + an3.get("install_flg") + " " + an3.get("impression_id"));

        // Not installed: its target_url in the SDK's web view.
        AdSdkRule.await(() -> ShadowWebViewLoads.loaded.contains(ValdelixAdViewOwn.getOwnParseList("1201").getTargetUrl()));

        // Installed: the app is launched.
        install("com.example.puzzlegarden");
        // Once the package is installed, the same touch starts its MainActivity instead of loading
        // the URL.
        core.touchOwnAd(activity, "title", "1201", "c1", null);
        Intent launched = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName("com.example.puzzlegarden", "com.example.puzzlegarden.MainActivity"), launched.getComponent());
    }

    @Test
    public void touchFailuresReachBothListeners() {
        call(core::getAdDataList_L14);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> heard = new ArrayList<>();
        ValdelixWebViewListener listener = new ValdelixWebViewListener() {
            @Override public void OnOpened() { }
            @Override public void OnClosed() { }
            @Override public void OnLoaded() { }
            @Override public void OnClosedWithError(int errorCode, String description) { }
            @Override public void OnFailedOpen(ValdelixException e) { heard.add(e.getErrorCode().name()); }
        };
        ValdelixWebViewListener2 listener2 = new ValdelixWebViewListener2() {
            @Override public void onOpened(ValdelixListenerContainer c) { }
            @Override public void onClosed(ValdelixListenerContainer c) { }
            @Override public void onLoaded(ValdelixListenerContainer c) { }
            @Override public void onClosedWithError(ValdelixListenerContainer c, int errorCode, String description) { }
            @Override public void onFailedOpen(ValdelixListenerContainer c, int errorCode, String description, ValdelixException e) { heard.add("" + errorCode); }
        };
        // listener2 goes first and listener last; each failure reaches both, listener first, so
        // one failure adds a name and then an int code.
        ValdelixListenerContainer container = new ValdelixListenerContainer(listener2, null, null, listener);

        // An ad not in the data.
        core.touchOwnAd(activity, "title", "9999", "c1", container);
        // Installed, but its launch class can't be started.
        install("com.example.puzzlegarden");
        // Makes startActivity fail when no activity resolves, so the installed app's launch fails
        // with VALDELIX_APPLICATION_NOT_FOUND.
        shadowOf(app).checkActivities(true);
        core.touchOwnAd(activity, "title", "1201", "c1", container);
        assertEquals(List.of("VALDELIX_NO_AD_CONTENT", "3", "VALDELIX_APPLICATION_NOT_FOUND", "5"), heard);
    }

    @Test
    public void everyCallNeedsTheContextFirst() {
        // Setup with nulls leaves no context; each call reads a.error right after accept, so the
        // failure must be reported before the call returns.
        ValdelixSettings.setup(null, null);
        RecommendNetworkCore core = new RecommendNetworkCore();
        List<Consumer<ValdelixNetworkHandler>> calls = List.of(core::initialize,
                h -> core.getUnreadCount(AdModel.AREA_RECTANGLE, "menu", h),
                h -> core.getAdDisplayStatus(AdModel.AREA_RECTANGLE, "menu", h),
                core::getAdDataList_L14, core::getAdDataTemplate_L15,
                h -> core.setDestination("US", h), core::getExternalAdStatus);
        for (Consumer<ValdelixNetworkHandler> c : calls) {
            Answer a = new Answer();
            c.accept(a);
            assertEquals(ErrorCode.VALDELIX_NEED_TO_INITIALIZE, code(a.error));
        }
        assertNull(core.getInitializeFlg());
    }
}
