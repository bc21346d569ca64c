/*
 * Tests the SDK's video ads under Robolectric: a movie ad opened over a game's activity or in
 * ValdelixVideoViewActivity, the listeners of the VideoView fed by hand, control clicks, and links
 * of the end page. Each test gets a server and an SDK set up against it from AdSdkRule, and
 * records the container's callbacks in events, in order. Movie reports are checked through the
 * server's log of analysis_an4_movie_regist requests. Helpers find the video, its controls and its
 * end page among the children of the content frame's first child. Interstitial tests must call
 * buildNativeData first, since the ad is drawn from the native data it caches.
 */
package jp.valdelix.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import adserver.AdServer;
import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixCore;
import jp.valdelix.sdk.common.ValdelixErrors.ErrorCode;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.ValdelixVideoViewActivity;
import jp.valdelix.sdk.common.ValdelixWebViewActivity;
import jp.valdelix.sdk.common.adview.ValdelixAdViewOwn;
import jp.valdelix.sdk.common.adview.ValdelixAdViewVideo;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.Adid;
import jp.valdelix.sdk.common.util.StorageFileManager;
import jp.valdelix.sdk.recommend.RecommendNetwork;
import jp.valdelix.sdk.recommend.RecommendNetworkCore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowVideoView;

/** Video ads. Under Robolectric the VideoView plays nothing: the tests play the media's part through its listeners. */
@RunWith(RobolectricTestRunner.class)
public class VideoAdTest {
    /**
     * Helpers read sdk.base and sdk.server, so a test that restarts the server must write the new
     * server and base back here; after() then stops the new one.
     */
    @Rule public AdSdkRule sdk = new AdSdkRule();
    /**
     * Holds the edited copy of the server's data in movieInterstitialPlaysTheAdItDrew; JUnit
     * deletes it after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Callbacks in the order they arrive. Tests compare exact lists or tails, so a new or
     * reordered callback makes them fail. JUnit builds a new instance for each test, so the list
     * starts empty.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Takes the page listener, the sound listener, and a movie-finished callback that records
     * "movieFinished"; the fourth argument is null.
     */
    private final ValdelixListenerContainer container = new ValdelixListenerContainer(new ValdelixListenerContainer.ValdelixWebViewListener2() {
        @Override public void onOpened(ValdelixListenerContainer c) { events.add("opened"); }
        @Override public void onClosed(ValdelixListenerContainer c) { events.add("closed"); }
        @Override public void onLoaded(ValdelixListenerContainer c) { events.add("loaded"); }
        @Override public void onClosedWithError(ValdelixListenerContainer c, int code, String description) { events.add("closedWithError"); }
        // Keeps the error code in the entry, so a test can match it against an ErrorCode value.
        @Override public void onFailedOpen(ValdelixListenerContainer c, int code, String description, ValdelixException e) { events.add("failed " + code); }
    }, new ValdelixListenerContainer.ValdelixSoundListener() {
        // The sound entries mark where the video takes and gives up sound, e.g. "soundStarted"
        // before "loaded" when the view opens.
        @Override public void OnSoundUseStarted() { events.add("soundStarted"); }
        @Override public void OnSoundUseFinished() { events.add("soundFinished"); }
    }, () -> events.add("movieFinished"), null);

    /** The movie ad's query as a list page hands it on (the server's ad 502). */
    private String query() throws Exception {
        // Only movie_url is URL-encoded. store_url is appended as is, so the pairs after its '?'
        // (ad_type, appli_id_to, ad_id_to, a second ad_id_from) run on as '&' pairs of the outer
        // query.
        return "movie_url=" + URLEncoder.encode(sdk.base + "/movie/clip.mp4", "utf-8") + "&poster_url_rect=" + sdk.base + "/img/ads/poster_2.png"
                + "&store_url=" + sdk.base + "/recommend_l5_app_click_regist?ad_id_from=100&ad_type=5&appli_id_to=1502&ad_id_to=502&ad_id_from=100"
                + "&movie_voice_flg=1&country_code=JP&category_id=1&default_package=com.example.rhythmbeat"
                + "&impression_id=imp9&ad_model=5&ad_location=stage_end&creative_id=poster_2.png&display_number=1&install_flg=0";
    }

    /**
     * Status values in the order sdk.server.requests lists them. Callers compare with List.equals,
     * so order counts. The requests arrive asynchronously, so callers wrap checks in
     * AdSdkRule.await.
     */
    private List<String> an4() {
        List<String> statuses = new ArrayList<>();
        for (Map<String, String> p : sdk.server.requests("analysis_an4_movie_regist")) {
            statuses.add(p.get("status"));
        }
        return statuses;
    }

    /** The video over the activity's content, once its poster (without autoplay), controls and error message are in. */
    private static ValdelixAdViewVideo video(Activity activity) {
        // The SDK's container is the first child of the content frame, and the video is its first
        // child.
        ViewGroup parent = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Waits for the error message TextView to be the last child and for all six controls.
        // Returning earlier could hand back a view whose controls are half built.
        AdSdkRule.await(() -> parent.getChildAt(parent.getChildCount() - 1) instanceof TextView && controls(parent).getChildCount() == 6);
        return (ValdelixAdViewVideo) parent.getChildAt(0);
    }

    /**
     * Returns the first RelativeLayout among the parent's children, or fails the test if there is
     * none.
     */
    private static ViewGroup controls(ViewGroup parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i) instanceof RelativeLayout) {
                return (ViewGroup) parent.getChildAt(i);
            }
        }
        throw new AssertionError("no controls");
    }

    /** The shown control placed by the rule: CENTER_IN_PARENT play (or stop), ALIGN_PARENT_BOTTOM download. */
    private static View control(ValdelixAdViewVideo video, int rule) {
        // Only VISIBLE image views count, since play and stop share the centre position.
        ViewGroup controls = controls((ViewGroup) video.getParent());
        for (int i = 0; i < controls.getChildCount(); i++) {
            View v = controls.getChildAt(i);
            // RelativeLayout.LayoutParams.getRule gives 0 for a rule that isn't set, so a nonzero
            // value means the view is placed by that rule.
            if (v instanceof ImageView && v.getVisibility() == View.VISIBLE && ((RelativeLayout.LayoutParams) v.getLayoutParams()).getRule(rule) != 0) {
                return v;
            }
        }
        throw new AssertionError("no control");
    }

    /** The end page: the web view the video adds to its own container when the movie ends. */
    private static WebView endPage(Activity activity) {
        // The first WebView among the container's children; it only exists once the movie has
        // ended.
        ViewGroup parent = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i) instanceof WebView) {
                return (WebView) parent.getChildAt(i);
            }
        }
        throw new AssertionError("no end page");
    }

    /**
     * The error handler sees this position against a 10000 ms duration. For example, 8900 gives
     * 89% and 9000 gives exactly 90%.
     */
    private static MediaPlayer playerAt(int position) {
        return new MediaPlayer() {
            @Override public int getDuration() { return 10000; }
            @Override public int getCurrentPosition() { return position; }
        };
    }

    /** Builds the native ad data afresh (as a change of destination does), and waits for the movie in the cache. */
    private static void buildNativeData() {
        // Both static caches are cleared, so makeNativeAdDataCache fetches again instead of
        // reusing data from an earlier build.
        ValdelixAdViewOwn.clearAllData();
        ValdelixAdViewOwn.removeJsonCache();
        // Holds "ok" or the Throwable. If the call fails, the assertEquals below reports the error
        // as the actual value.
        AtomicReference<Object> result = new AtomicReference<>();
        RecommendNetwork.makeNativeAdDataCache(new ValdelixNetworkHandler() {
            @Override public void onSuccess(Object response) { result.set("ok"); }
            @Override public void onFailure(Throwable error) { result.set(error); }
        });
        AdSdkRule.await(() -> result.get() != null);
        assertEquals("ok", result.get());
        // The interstitial expects the movie's local path, so the download must finish before the
        // ad is opened.
        AdSdkRule.await(() -> StorageFileManager.checkStorageFile("/movie/clip.mp4"));
    }

    @Test
    public void videoViewCoversTheContentWithPosterAndControlsAndPlays() throws Exception {
        // setup() takes the activity through create, start and resume, so its content view exists.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Removes any cached copy, so the video gets the server's URL that is asserted below.
        new File(StorageFileManager.getCacheDirPath(), "movie/clip.mp4").delete();
        new RecommendNetworkCore().openVideoView(activity, query(), container);
        ValdelixAdViewVideo video = video(activity);
        // Child 1 of the container is the poster; a drawable means the poster image loaded.
        assertNotNull(((ImageView) ((ViewGroup) video.getParent()).getChildAt(1)).getDrawable());
        assertEquals(sdk.base + "/movie/clip.mp4", shadowOf(video).getVideoURIString());
        // Before the media is prepared, only sound and load are reported; "opened" waits for
        // onPrepared.
        assertEquals(List.of("soundStarted", "loaded"), events);

        // Robolectric's VideoView never prepares anything, so the test calls the prepared listener
        // itself.
        shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
        assertEquals(List.of("soundStarted", "loaded", "opened"), events);
        // The centre play control starts the video. The first report's status is "1", and it
        // carries the impression_id from the query.
        control(video, RelativeLayout.CENTER_IN_PARENT).performClick();
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        AdSdkRule.await(() -> an4().size() == 1);
        assertEquals("1", an4().get(0));
        assertEquals("imp9", sdk.server.requests("analysis_an4_movie_regist").get(0).get("impression_id"));
    }

    @Test
    public void aMovieReadyBeforeItsIconsAndWithoutItsPosterShowsPlayAndATouchBringsTheControlsBack() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Swaps the poster path for none.png and fires onPrepared before video() waits for the
        // icons. The movie is therefore ready before its icons, as the test's name says.
        new RecommendNetworkCore().openVideoView(activity, query().replace("/img/ads/poster_2.png", "/img/ads/none.png"), container);
        ViewGroup parent = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf((ValdelixAdViewVideo) parent.getChildAt(0)).getOnPreparedListener().onPrepared(new MediaPlayer());
        ValdelixAdViewVideo video = video(activity);
        control(video, RelativeLayout.CENTER_IN_PARENT).performClick();
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        // After playback starts, the controls are hidden but still laid out.
        assertEquals(View.INVISIBLE, controls(parent).getVisibility());
        // The arguments are downTime 0, eventTime 0, ACTION_DOWN at (0, 0), and meta state 0. A
        // single down event on the container is enough to show the controls again.
        parent.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(View.VISIBLE, controls(parent).getVisibility());
    }

    @Test
    public void movieLinkOfAPageOpensTheVideoActivityForItsListener() throws Exception {
        // Registers the container under request code 77. The page's intent carries the same code,
        // which ties the page to this listener.
        ValdelixCore.setWebViewListener(77, container);
        Intent page = new Intent(RuntimeEnvironment.getApplication(), ValdelixWebViewActivity.class).putExtra("requestCode", 77).putExtra("url", sdk.base + "/recommend_l2_app_index");
        ValdelixWebViewActivity list = Robolectric.buildActivity(ValdelixWebViewActivity.class, page).setup().get();
        // In the list activity, the page's WebView is the first child of the content frame's first
        // child.
        WebView view = (WebView) ((ViewGroup) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "valdelix://ext-app:80/movie?" + query()));

        // The intent for ValdelixVideoViewActivity that the link built; it carries the query on to
        // the new activity.
        Intent intent = shadowOf(list).getNextStartedActivity();
        ValdelixAdViewVideo video = video(Robolectric.buildActivity(ValdelixVideoViewActivity.class, intent).setup().get());
        shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
        // Moves the main looper's clock forward 200 ms, so delayed work posted by the activity
        // runs. The video must then be started without any click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        AdSdkRule.await(() -> an4().equals(List.of("1")));
        // The page's listener is handed on alone: no sound listener.
        assertEquals(List.of("loaded", "opened"), events);
    }

    @Test
    public void movieInterstitialOpensTheDrawnAdWithAutoplayUnlessTrackingIsLimited() throws Exception {
        // The interstitial is drawn from the native data, and its movie must already be in the
        // cache.
        buildNativeData();
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        new RecommendNetworkCore().openInterstitialMovieNative(game, "stage_end", container);
        Intent intent = shadowOf(game).getNextStartedActivity();
        String query = intent.getStringExtra("videoQuery");
        // The drawn ad is 502, with creative interstitial_2.png and the location passed in, all at
        // the end of the query.
        assertTrue(query, query.startsWith("movie_url=") && query.contains("&ad_id_to=502&")
                && query.endsWith("&ad_model=5&ad_location=stage_end&creative_id=interstitial_2.png&display_number=1&install_flg=0"));
        assertTrue(intent.getBooleanExtra("autoPlay", false));
        ValdelixAdViewVideo video = video(Robolectric.buildActivity(ValdelixVideoViewActivity.class, intent).setup().get());
        // The movie was cached by buildNativeData, so the video plays the file under the cache
        // directory rather than the server URL.
        assertEquals(StorageFileManager.getCacheDirPath() + "/movie/clip.mp4", shadowOf(video).getVideoPath());

        // Turns on limited ad tracking. The same call must then report failure with
        // VALDELIX_AD_TRACKING_LIMITED as its last event, instead of starting an activity.
        AdvertisingIdClient.setAnswer("test-adid-0001", true);
        new RecommendNetworkCore().openInterstitialMovieNative(game, "stage_end", container);
        assertEquals("failed " + ErrorCode.VALDELIX_AD_TRACKING_LIMITED.getValue(), events.get(events.size() - 1));
    }

    @Test
    public void endOfMovieShowsTheEndPageWhoseLinksReplayAndClose() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new RecommendNetworkCore().openVideoView(activity, query(), container);
        ValdelixAdViewVideo video = video(activity);
        shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
        // Playing straight through the view skips the control and yields the first report, "1".
        video.play();
        AdSdkRule.await(() -> an4().size() == 1);
        // Completion must add report "2", call the movie-finished callback, and put up the end
        // page.
        shadowOf(video).getOnCompletionListener().onCompletion(new MediaPlayer());
        AdSdkRule.await(() -> an4().equals(List.of("1", "2")));
        assertTrue(events.contains("movieFinished"));
        WebView page = endPage(activity);
        String url = shadowOf(page).getLastLoadedUrl();
        // The end page URL ends with the tail of the store_url pairs,
        // "&ad_id_to=502&ad_id_from=100", and must also carry each tracking pair from the query.
        assertTrue(url, url.startsWith(sdk.base + "/recommend_l16_app_movie_end?") && url.endsWith("&ad_id_to=502&ad_id_from=100"));
        for (String param : new String[] {"impression_id=imp9", "ad_model=5", "ad_location=stage_end", "creative_id=poster_2.png", "display_number=1", "install_flg=0"}) {
            assertTrue(url, url.contains(param));
        }
        // One of the page's images failing to load leaves the page up.
        WebResourceRequest image = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("isForMainFrame") ? false : null);
        // The error is passed as null. After the page finishes and the looper idles, the content
        // frame must still hold the SDK's single container.
        shadowOf(page).getWebViewClient().onReceivedError(page, image, null);
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());

        // The repeat link plays again, so a third report, "1", follows "1" and "2".
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "valdelix://ext-app:80/repeat");
        AdSdkRule.await(() -> an4().equals(List.of("1", "2", "1")));
        // Close must end with "soundFinished" then "closed", stop the video, and empty the content
        // frame.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "valdelix://ext-app:80/close");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("soundFinished", "closed"), events.subList(events.size() - 2, events.size()));
        assertEquals(ShadowVideoView.STOP, shadowOf(video).getCurrentVideoState());
        // Video and end page are gone from the game's screen.
        assertEquals(0, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
    }

    @Test
    public void errorAfterNinetyPercentEndsTheMovieErrorBeforeShowsTheMessage() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        new RecommendNetworkCore().openVideoActivity(game, query(), true, container);
        Activity activity = Robolectric.buildActivity(ValdelixVideoViewActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        ValdelixAdViewVideo video = video(activity);
        ViewGroup parent = (ViewGroup) video.getParent();
        // Returning true marks the error as handled. At 8900 of 10000 (89%), the error message
        // shows and the movie counts as not finished.
        assertTrue(shadowOf(video).getOnErrorListener().onError(playerAt(8900), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
        TextView message = (TextView) parent.getChildAt(parent.getChildCount() - 1);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertFalse(events.contains("movieFinished"));

        // At 9000 of 10000 (90%), the movie counts as finished. The only report is "2", since it
        // never played, and the end page loads.
        assertTrue(shadowOf(video).getOnErrorListener().onError(playerAt(9000), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
        assertTrue(events.contains("movieFinished"));
        AdSdkRule.await(() -> an4().equals(List.of("2")));
        assertTrue(shadowOf(endPage(activity)).getLastLoadedUrl().startsWith(sdk.base + "/recommend_l16_app_movie_end?"));
    }

    @Test
    public void storeLinkKeepsTheReferralAndDownloadLaunchesTheInstalledApp() throws Exception {
        buildNativeData();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new RecommendNetworkCore().openVideoView(activity, query(), container);
        // The end page, not yet on the screen, loads the click page that sends the user to the store.
        WebView page = ReflectionHelpers.getField(video(activity), "webView");
        // The store link must send report "4" and load the click URL that the assertion below
        // spells out, with is_sdk=1 and ad_model=5.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "valdelix://ext-app:80/store");
        AdSdkRule.await(() -> an4().equals(List.of("4")));
        assertEquals(sdk.base + "/recommend_l5_app_click_regist?ad_id_from=100&is_sdk=1&ad_id_to=502&ad_type=5&ad_model=5", shadowOf(page).getLastLoadedUrl());
        AtomicReference<Object> referral = new AtomicReference<>();
        // There is no await: the test expects the handler to be called before getAdId returns. The
        // referral must be {"100", "5"}, the 100 and 5 of the click URL.
        new Adid(SdkType.SDK_RECOMMEND).getAdId(new ValdelixNetworkHandler() {
            @Override public void onSuccess(Object result) { referral.set(result); }
            @Override public void onFailure(Throwable error) { }
        });
        assertArrayEquals(new String[] {"100", "5"}, (String[]) referral.get());
        assertTrue(events.contains("closed"));

        // Installs the query's default_package, so the download control starts its app instead of
        // the store.
        PackageInfo app = new PackageInfo();
        app.packageName = "com.example.rhythmbeat";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        new RecommendNetworkCore().openVideoView(other, query(), container);
        // ALIGN_PARENT_BOTTOM picks the download control. Clicking it must start
        // com.example.rhythmbeat.MainActivity and send report "3" after "4".
        control(video(other), RelativeLayout.ALIGN_PARENT_BOTTOM).performClick();
        assertEquals("com.example.rhythmbeat.MainActivity", shadowOf(other).getNextStartedActivity().getComponent().getClassName());
        AdSdkRule.await(() -> an4().equals(List.of("4", "3")));
    }

    @Test
    public void movieInterstitialPlaysTheAdItDrew() throws Exception {
        // The server's data with a second movie ad, 503, that wins every draw (502's priority 0,
        // and its movie_url lacks the deep-link prefix, which must not stop 503's movie download).
        Path from = Paths.get("stubs/adserver/data");
        Path data = tmp.getRoot().toPath();
        // Files.walk lists each directory before its contents, so every directory is copied
        // (created empty) before its files.
        try (Stream<Path> files = Files.walk(from)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Files.copy(f, data.resolve(from.relativize(f).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        String ads = Files.readString(data.resolve("ads.json"));
        // Runs from ad 502's opening brace to the file's last '}'. The copy's replace("502",
        // "503") rewrites every 502 in it, so appli_id 1502 becomes 1503 too.
        String ad502 = ads.substring(ads.indexOf("{\"ad_id\":502"), ads.lastIndexOf('}') + 1);
        Files.writeString(data.resolve("ads.json"), ads.replace(ad502, ad502.replaceFirst("\"movie_url\":\"[^\"]*", "\"movie_url\":\"movie_url=clip.mp4") + ",\n" + ad502.replace("502", "503")));
        String specs = Files.readString(data.resolve("specs.json"));
        // Runs from spec 502's opening brace to its first '}'. The copy keeps priority 5, while
        // 502's own spec drops to 0.
        String spec502 = specs.substring(specs.indexOf("{\"ad_id_to\": 502"), specs.indexOf('}', specs.indexOf("{\"ad_id_to\": 502")) + 1);
        Files.writeString(data.resolve("specs.json"), specs.replace(spec502, spec502.replace("\"priority\": 5", "\"priority\": 0") + ",\n" + spec502.replace("502", "503")));
        // The restarted server's base may differ, so the SDK is set up again with it before any
        // request.
        sdk.server.stop();
        sdk.server = new AdServer(data.toFile());
        sdk.base = sdk.server.start();
        ValdelixSettings.setup(RuntimeEnvironment.getApplication(), sdk.base);

        buildNativeData();
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        new RecommendNetworkCore().openInterstitialMovieNative(game, "stage_end", container);
        String query = shadowOf(game).getNextStartedActivity().getStringExtra("videoQuery");
        // The drawn ad is the copy: appli_id_to 1503 and ad_id_to 503, derived from 502's 1502 and
        // 502.
        assertTrue(query, query.contains("&appli_id_to=1503&ad_id_to=503&"));
    }
}
