/*
 * Drives the recommend SDK's web-view ads against the local ad server that AdSdkRule starts.
 * openAdScreen and openAdArea are called as an app would, then the WebView client's page callbacks
 * are fired by hand. Links are taken from the HTML the server returns and fed to
 * shouldOverrideUrlLoading. Results are read from the listener events gathered in events, the
 * activities started from host or screenActivity, the requests the server logged and the ad-view
 * stack. That stack is static, so it is emptied after every test.
 */
package jp.valdelix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import adserver.AdServer;
import jp.valdelix.sdk.common.ValdelixConsts.AdModel;
import jp.valdelix.sdk.common.ValdelixConsts.AdVerticalAlign;
import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixErrors.ErrorCode;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ValdelixListenerContainer.ValdelixWebViewListener2;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.ValdelixVideoViewActivity;
import jp.valdelix.sdk.common.ValdelixWebViewActivity;
import jp.valdelix.sdk.common.ValdelixWebViewClient;
import jp.valdelix.sdk.common.adview.ValdelixAdViewCore;
import jp.valdelix.sdk.common.adview.ValdelixAdViewInterstitial;
import jp.valdelix.sdk.common.adview.ValdelixAdViewOwn;
import jp.valdelix.sdk.common.adview.ValdelixAdViewScreen;
import jp.valdelix.sdk.common.adview.ValdelixAdViewUtils;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.Adid;
import jp.valdelix.sdk.common.util.Utils;
import jp.valdelix.sdk.recommend.RecommendNetworkCore;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Web-view ads: the list page in its activity or in an app's view, its links, the ad-view stack. */
@RunWith(RobolectricTestRunner.class)
public class AdWebViewTest {
    /**
     * Gives each test a new server, SDK settings and advertising-ID answer; its base is the server
     * address used in the URL checks.
     */
    @Rule public AdSdkRule sdk = new AdSdkRule();
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Listener callbacks in arrival order; tests compare whole lists, so an extra or reordered
     * event fails them.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Both error callbacks record their code, so a test can tell which error arrived; the
     * container's other three arguments are null.
     */
    private final ValdelixListenerContainer container = new ValdelixListenerContainer(new ValdelixWebViewListener2() {
        @Override public void onOpened(ValdelixListenerContainer c) { events.add("opened"); }
        @Override public void onClosed(ValdelixListenerContainer c) { events.add("closed"); }
        @Override public void onLoaded(ValdelixListenerContainer c) { events.add("loaded"); }
        @Override public void onClosedWithError(ValdelixListenerContainer c, int code, String d) { events.add("closedWithError " + code); }
        @Override public void onFailedOpen(ValdelixListenerContainer c, int code, String d, ValdelixException e) { events.add("failed " + code); }
    }, null, null, null);
    /**
     * Set by screen(); the link tests read the activities it started and whether it is finishing.
     */
    private ValdelixWebViewActivity screenActivity;
    /**
     * Built per test instance; openAdScreen starts activities from it, and the in-app views are
     * added to its content.
     */
    private final Activity host = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Runs the main looper's queued tasks, so work posted from the page callbacks has run before
     * the asserts.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent openAdScreen(ValdelixListenerContainer c) {
        // AREA_RECTANGLE, "title" and TOP reach the list page as ad_model 1, ad_location title and
        // vertical_align 0, as the first test checks.
        new RecommendNetworkCore().openAdScreen(host, AdModel.AREA_RECTANGLE, "title", AdVerticalAlign.TOP, c);
        AtomicReference<Intent> started = new AtomicReference<>();
        // A started activity means success; a listener event without one means failure.
        AdSdkRule.await(() -> {
            // getNextStartedActivity removes the intent it returns, so compareAndSet keeps the
            // first one rather than overwriting it with a later null.
            started.compareAndSet(null, shadowOf(host).getNextStartedActivity());
            return started.get() != null || !events.isEmpty();
        });
        // Null when the SDK failed without starting an activity.
        return started.get();
    }

    private static WebView adView(Activity activity) {
        // The web view is the first child of the first child of the activity's content view.
        return (WebView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    private static String get(String url) throws IOException {
        // The shadow web view only records URLs, so tests fetch the served HTML themselves to find
        // its links.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The first link of the page whose address starts with valdelix://ext-app:80/ and the given rest. */
    private static String link(String html, String start) {
        // Pattern.quote keeps the ? in a start such as "send?" literal; the match runs to the
        // closing quote of the href.
        Matcher m = Pattern.compile("href=\"(" + Pattern.quote("valdelix://ext-app:80/" + start) + "[^\"]*)\"").matcher(html);
        assertTrue(start, m.find());
        // Ampersands come escaped in the HTML attribute and are turned back so the link carries
        // its plain query.
        return m.group(1).replace("&amp;", "&");
    }

    /** openAdScreen as the app calls it, then the web-view activity it starts, its page loaded. */
    private WebView screen(ValdelixListenerContainer c) {
        screenActivity = Robolectric.buildActivity(ValdelixWebViewActivity.class, openAdScreen(c)).setup().get();
        WebView view = adView(screenActivity);
        // Finishing the first page, the login URL, makes the view visible and reports opened and
        // loaded.
        shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadedUrl());
        idle();
        return view;
    }

    private static void finishPage(WebView view) {
        // Fires page-finished for views the test builds itself, then runs the looper so that what
        // it posted has happened.
        shadowOf(view).getWebViewClient().onPageFinished(view, "http://127.0.0.1/ad");
        idle();
    }

    /**
     * Views pushed in one test would stay on the static stack and change which view a later test
     * brings forward.
     */
    @After
    public void emptyTheAdViewStack() {
        for (ValdelixAdViewCore view : ValdelixAdViewUtils.getAllAdViewStack()) {
            ValdelixAdViewUtils.adViewStackRemove(SdkType.SDK_RECOMMEND, view);
        }
    }

    @Test
    public void openAdScreenShowsTheListPageInTheWebViewActivityUntilItsCloseLink() throws Exception {
        Intent intent = openAdScreen(container);
        assertEquals(ValdelixWebViewActivity.class.getName(), intent.getComponent().getClassName());
        // The activity gets the login URL; the list page rides in its rturl parameter.
        Uri login = Uri.parse(intent.getStringExtra("url"));
        assertEquals(sdk.base + "/recommend_la1_login", login.buildUpon().clearQuery().toString());
        Uri page = Uri.parse(login.getQueryParameter("rturl"));
        assertEquals(sdk.base + "/recommend_l2_app_index", page.buildUpon().clearQuery().toString());
        assertEquals(Arrays.asList("1", "title", "1", "0"), Arrays.asList(page.getQueryParameter("ad_model"),
                page.getQueryParameter("ad_location"), page.getQueryParameter("is_sdk"), page.getQueryParameter("vertical_align")));

        ValdelixWebViewActivity screen = Robolectric.buildActivity(ValdelixWebViewActivity.class, intent).setup().get();
        WebView view = adView(screen);
        assertEquals(intent.getStringExtra("url"), shadowOf(view).getLastLoadedUrl());
        // The view stays hidden until the page finishes; it then shows, and only then are opened
        // and loaded reported.
        assertEquals(View.GONE, view.getVisibility());
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageStarted(view, page.toString(), null);
        client.onPageFinished(view, page.toString());
        idle();
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(Arrays.asList("opened", "loaded"), events);

        // The close link comes from the HTML the login URL serves; handling it returns true,
        // reports closed and finishes the activity.
        assertTrue(client.shouldOverrideUrlLoading(view, link(get(intent.getStringExtra("url")), "close")));
        idle();
        assertEquals(Arrays.asList("opened", "loaded", "closed"), events);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void openAdScreenOfAnUnknownUserUsesTheUnknownLoginAndPage() {
        // With the second argument true, tracking is not allowed, so the SDK uses the unknown-user
        // login and list page, which carry the country code from the settings.
        AdvertisingIdClient.setAnswer("test-adid-0001", true);
        Uri login = Uri.parse(openAdScreen(container).getStringExtra("url"));
        assertEquals(sdk.base + "/recommend_la1_unknown_login", login.buildUpon().clearQuery().toString());
        Uri page = Uri.parse(login.getQueryParameter("rturl"));
        assertEquals(sdk.base + "/recommend_l2_unknown_app_index", page.buildUpon().clearQuery().toString());
        assertEquals(ValdelixSettings.getNewCountryCode(), page.getQueryParameter("country_code"));
    }

    @Test
    public void openAdScreenWithoutContentFailsToOpen() throws Exception {
        File data = tmp.newFolder();
        // A settings file with an empty banner_display_status_list leaves the SDK no ad to show.
        Files.write(new File(data, "settings.json").toPath(), "{\"banner_display_status_list\":[]}".getBytes());
        AdServer empty = new AdServer(data);
        ValdelixSettings.setup(RuntimeEnvironment.getApplication(), empty.start());
        try {
            // No activity starts, and the only event is failed with VALDELIX_NO_AD_CONTENT's
            // value.
            assertNull(openAdScreen(container));
            assertEquals(Arrays.asList("failed " + ErrorCode.VALDELIX_NO_AD_CONTENT.getValue()), events);
        } finally {
            // The rule stops only its own server, so this one is stopped here.
            empty.stop();
        }
    }

    @Test
    public void openAdAreaShowsTheListPageInTheAppsViewAndClosesOnAPageError() {
        ViewGroup content = host.findViewById(android.R.id.content);
        FrameLayout parent = new FrameLayout(host);
        content.addView(parent);
        // The Rect's four values become the view's left, top, right and bottom margins, 10, 20, 30
        // and 40, not a position and size.
        new RecommendNetworkCore().openAdArea(host, parent, new Rect(10, 20, 30, 40), AdModel.AREA_RECTANGLE, "menu", AdVerticalAlign.CENTER, container);
        AdSdkRule.await(() -> parent.getChildCount() > 0 && shadowOf((WebView) parent.getChildAt(0)).getLastLoadedUrl() != null);
        WebView view = (WebView) parent.getChildAt(0);
        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        assertEquals(Arrays.asList(10, 20, 30, 40), Arrays.asList(margins.leftMargin, margins.topMargin, margins.rightMargin, margins.bottomMargin));
        Uri login = Uri.parse(shadowOf(view).getLastLoadedUrl());
        assertEquals(sdk.base + "/recommend_la1_login", login.buildUpon().clearQuery().toString());
        Uri page = Uri.parse(login.getQueryParameter("rturl"));
        // CENTER is sent as vertical_align 1, against 0 for TOP.
        assertEquals(Arrays.asList(sdk.base + "/recommend_l2_app_index", "menu", "1"),
                Arrays.asList(page.buildUpon().clearQuery().toString(), page.getQueryParameter("ad_location"), page.getQueryParameter("vertical_align")));

        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageStarted(view, page.toString(), null);
        client.onPageFinished(view, page.toString());
        idle();
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(Arrays.asList("opened", "loaded"), events);

        // A reload that hits a connection error reports failed with VALDELIX_UNEXPECTED_ERROR, not
        // closedWithError. It also takes the app's parent frame out of the content view.
        client.onPageStarted(view, page.toString(), null);
        client.onReceivedError(view, WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_REFUSED", page.toString());
        client.onPageFinished(view, page.toString());
        idle();
        assertEquals(Arrays.asList("opened", "loaded", "failed " + ErrorCode.VALDELIX_UNEXPECTED_ERROR.getValue()), events);
        assertNull(parent.getParent());
    }

    @Test
    public void sendLinkPostsTheClickLogThenLoadsTheClickPageWhoseStoreLinkKeepsTheReferralAndOpensTheStore() throws Exception {
        WebView view = screen(container);
        // The send link makes the SDK post the click log and then load the click page in the same
        // view.
        String send = link(get(shadowOf(view).getLastLoadedUrl()), "send?");
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, send));
        AdSdkRule.await(() -> shadowOf(view).getLastLoadedUrl().startsWith(sdk.base + "/recommend_l5_app_click_regist?"));
        Map<String, String> click = sdk.server.requests("analysis_an3_click_regist").get(0);
        // The logged click_id is the one Utils derives from the appli_id_to of the same request.
        assertEquals(click.get("click_id"), Utils.getClickIdFromAppliId(Long.parseLong(click.get("appli_id_to"))));

        // The store link on the click page opens the Play URL with ACTION_VIEW.
        String store = link(get(shadowOf(view).getLastLoadedUrl()), "https");
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, store));
        Intent market = shadowOf(screenActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.puzzlegarden", market.getDataString());
        AtomicReference<Object> adId = new AtomicReference<>();
        // The handler has run by the next line and yields 100 and 2, kept from the store link as
        // the referral.
        new Adid(SdkType.SDK_RECOMMEND).getAdId(new ValdelixNetworkHandler() {
            @Override public void onSuccess(Object result) { adId.set(result); }
            @Override public void onFailure(Throwable error) { }
        });
        assertEquals(Arrays.asList("100", "2"), Arrays.asList((String[]) adId.get()));
        // Opening the store also closes the ad: closed is reported and the activity finishes.
        assertEquals(Arrays.asList("opened", "loaded", "closed"), events);
        assertTrue(screenActivity.isFinishing());
    }

    @Test
    public void clickLogFailingWithoutAnAnswerStillLoadsTheClickPage() throws Exception {
        WebView view = screen(container);
        String send = link(get(shadowOf(view).getLastLoadedUrl()), "send?");
        String enc = URLEncoder.encode(sdk.base, "UTF-8");
        // The encoded server address in suburl is swapped for port 1 on loopback, so the click log
        // gets no answer; the click page still loads from the real server.
        send = send.replace("suburl=" + enc, "suburl=" + URLEncoder.encode("http://127.0.0.1:1", "UTF-8"));
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, send));
        AdSdkRule.await(() -> shadowOf(view).getLastLoadedUrl().startsWith(sdk.base + "/recommend_l5_app_click_regist?"));
    }

    @Test
    public void storeLinkOfAnInstalledAppLaunchesIt() throws Exception {
        WebView view = screen(container);
        PackageInfo app = new PackageInfo();
        app.packageName = "com.example.puzzlegarden";
        // With the package installed, a store link naming it and a launch_class starts that
        // component instead of Play, and no second activity follows.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
        String store = "valdelix://ext-app:80/" + URLEncoder.encode("https://play.google.com/store/apps/details?id=com.example.puzzlegarden", "UTF-8")
                + "?default_package=com.example.puzzlegarden&launch_class=com.example.puzzlegarden.MainActivity&ad_id_from=100&country_code=JP&category_id=1&ad_type=2";
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, store));
        Intent launch = shadowOf(screenActivity).getNextStartedActivity();
        assertEquals(new ComponentName("com.example.puzzlegarden", "com.example.puzzlegarden.MainActivity"), launch.getComponent());
        assertNull(shadowOf(screenActivity).getNextStartedActivity());
        assertEquals(Arrays.asList("opened", "loaded", "closed"), events);
    }

    @Test
    public void movieLinkOpensTheVideoActivityAlsoWhenTheAppGaveNoListeners() throws Exception {
        // screen(null) gives the SDK no listener container. The movie link must still open the
        // video activity, passing the link's query as videoQuery.
        WebView view = screen(null);
        String movie = link(get(shadowOf(view).getLastLoadedUrl()), "movie?");
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, movie));
        Intent video = shadowOf(screenActivity).getNextStartedActivity();
        assertEquals(ValdelixVideoViewActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(URI.create(movie).getQuery(), video.getStringExtra("videoQuery"));
    }

    @Test
    public void changeDestLinkAndAListPageOfAnotherCountryRebuildTheNativeData() throws Exception {
        WebView view = screen(container);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // The settings start at category 1 and JP, with the native data initialised.
        ValdelixSettings.setCategoryIdAndCountryCode("1", "JP");
        ValdelixAdViewOwn.setInitialized();
        String list = sdk.base + "/recommend_l2_app_index?is_sdk=1&country_code=";
        // A list page of the same country is left to the web view and keeps the native data. A
        // page of another country is also left to the web view, but it triggers a new L14 request.
        assertFalse(client.shouldOverrideUrlLoading(view, list + "JP"));
        assertTrue(ValdelixAdViewOwn.IsInitialize());
        assertFalse(client.shouldOverrideUrlLoading(view, list + "US"));
        AdSdkRule.await(() -> sdk.server.requests("recommend_l14_app_data_for_display").size() == 1);

        // A changeDest link carries the encoded target; the view loads the decoded URL itself, and
        // the native data is fetched a second time.
        assertTrue(client.shouldOverrideUrlLoading(view, "valdelix://ext-app:80/" + URLEncoder.encode(list + "US", "UTF-8") + "#changeDest"));
        assertEquals(list + "US", shadowOf(view).getLastLoadedUrl());
        AdSdkRule.await(() -> sdk.server.requests("recommend_l14_app_data_for_display").size() == 2);
    }

    @Test
    public void anInterstitialComesBeforeScreensAndClosingOneBringsTheNewestForward() {
        ValdelixAdViewInterstitial interstitial = new ValdelixAdViewInterstitial(host, SdkType.SDK_RECOMMEND, container);
        // openNative loads the template asynchronously, so the wait ends once the view has a
        // loaded URL.
        interstitial.openNative("stage_end", sdk.base + "/templates/interstitial5.html", new Point(0, 0), 0, AdVerticalAlign.TOP);
        AdSdkRule.await(() -> shadowOf(interstitial).getLastLoadedUrl() != null);
        ViewGroup content = host.findViewById(android.R.id.content);
        // Full-screen views in layers over the content, on the stack, as ValdelixWebViewActivity shows one.
        List<ValdelixAdViewCore> screens = new ArrayList<>();
        // Two screens, each in its own layer, pushed older first so that newer is the top of the
        // stack.
        for (int i = 0; i < 2; i++) {
            ValdelixAdViewScreen screen = new ValdelixAdViewScreen(host, SdkType.SDK_RECOMMEND, container);
            FrameLayout layer = new FrameLayout(host);
            layer.addView(screen);
            content.addView(layer);
            ValdelixAdViewUtils.adViewStackPush(SdkType.SDK_RECOMMEND, screen);
            screens.add(screen);
        }
        ValdelixAdViewCore older = screens.get(0);
        ValdelixAdViewCore newer = screens.get(1);
        // Added after the layers, so the game view sits above them.
        View game = new View(host);
        content.addView(game);
        for (ValdelixAdViewCore screen : Arrays.asList(older, newer)) {
            screen.setWebViewClient(new ValdelixWebViewClient(host, container));
            // Finishing a screen's page does not bring it above the game view.
            finishPage(screen);
        }
        assertSame(game, content.getChildAt(content.getChildCount() - 1));
        // Finishing the interstitial's page does bring its parent to the top.
        finishPage(interstitial);
        assertSame(interstitial.getParent(), content.getChildAt(content.getChildCount() - 1));

        game.bringToFront();
        // Closing the interstitial brings forward the layer of the newest stacked screen, which
        // ends above the game view that had just been moved to the top.
        interstitial.close();
        idle();
        assertSame(newer.getParent(), content.getChildAt(content.getChildCount() - 1));
        assertSame(game, content.getChildAt(content.getChildCount() - 2));
    }
}
