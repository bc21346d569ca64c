package jp.valdelix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import adserver.AdServer;
import jp.valdelix.sdk.common.ValdelixConsts.AdModel;
import jp.valdelix.sdk.common.ValdelixConsts.AdVerticalAlign;
import jp.valdelix.sdk.common.ValdelixErrors.ErrorCode;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ValdelixListenerContainer.ValdelixWebViewListener2;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.ValdelixWebViewActivity;
import jp.valdelix.sdk.recommend.RecommendNetworkCore;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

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
    @Rule public AdSdkRule sdk = new AdSdkRule();
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final List<String> events = new ArrayList<>();
    private final ValdelixListenerContainer container = new ValdelixListenerContainer(new ValdelixWebViewListener2() {
        @Override public void onOpened(ValdelixListenerContainer c) { events.add("opened"); }
        @Override public void onClosed(ValdelixListenerContainer c) { events.add("closed"); }
        @Override public void onLoaded(ValdelixListenerContainer c) { events.add("loaded"); }
        @Override public void onClosedWithError(ValdelixListenerContainer c, int code, String d) { events.add("closedWithError " + code); }
        @Override public void onFailedOpen(ValdelixListenerContainer c, int code, String d, ValdelixException e) { events.add("failed " + code); }
    }, null, null, null);
    private final Activity host = Robolectric.buildActivity(Activity.class).setup().get();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent openAdScreen() {
        new RecommendNetworkCore().openAdScreen(host, AdModel.AREA_RECTANGLE, "title", AdVerticalAlign.TOP, container);
        AtomicReference<Intent> started = new AtomicReference<>();
        AdSdkRule.await(() -> {
            started.compareAndSet(null, shadowOf(host).getNextStartedActivity());
            return started.get() != null || !events.isEmpty();
        });
        return started.get();
    }

    private static WebView adView(Activity activity) {
        return (WebView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    @Test
    public void openAdScreenShowsTheListPageInTheWebViewActivity() {
        Intent intent = openAdScreen();
        assertEquals(ValdelixWebViewActivity.class.getName(), intent.getComponent().getClassName());
        Uri login = Uri.parse(intent.getStringExtra("url"));
        assertEquals(sdk.base + "/recommend_la1_login", login.buildUpon().clearQuery().toString());
        Uri page = Uri.parse(login.getQueryParameter("rturl"));
        assertEquals(sdk.base + "/recommend_l2_app_index", page.buildUpon().clearQuery().toString());
        assertEquals(Arrays.asList("1", "title", "1", "0"), Arrays.asList(page.getQueryParameter("ad_model"),
                page.getQueryParameter("ad_location"), page.getQueryParameter("is_sdk"), page.getQueryParameter("vertical_align")));

        ValdelixWebViewActivity screen = Robolectric.buildActivity(ValdelixWebViewActivity.class, intent).setup().get();
        WebView view = adView(screen);
        assertEquals(intent.getStringExtra("url"), shadowOf(view).getLastLoadedUrl());
        assertEquals(View.GONE, view.getVisibility());
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageStarted(view, page.toString(), null);
        client.onPageFinished(view, page.toString());
        idle();
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(Arrays.asList("opened", "loaded"), events);

        screen.onBackPressed();
        idle();
        assertEquals(Arrays.asList("opened", "loaded", "closed"), events);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void openAdScreenOfAnUnknownUserUsesTheUnknownLoginAndPage() {
        AdvertisingIdClient.setAnswer("test-adid-0001", true);
        Uri login = Uri.parse(openAdScreen().getStringExtra("url"));
        assertEquals(sdk.base + "/recommend_la1_unknown_login", login.buildUpon().clearQuery().toString());
        Uri page = Uri.parse(login.getQueryParameter("rturl"));
        assertEquals(sdk.base + "/recommend_l2_unknown_app_index", page.buildUpon().clearQuery().toString());
        assertEquals(ValdelixSettings.getNewCountryCode(), page.getQueryParameter("country_code"));
    }

    @Test
    public void openAdScreenWithoutContentFailsToOpen() throws Exception {
        File data = tmp.newFolder();
        Files.write(new File(data, "settings.json").toPath(), "{\"banner_display_status_list\":[]}".getBytes());
        AdServer empty = new AdServer(data);
        ValdelixSettings.setup(RuntimeEnvironment.getApplication(), empty.start());
        try {
            assertNull(openAdScreen());
            assertEquals(Arrays.asList("failed " + ErrorCode.VALDELIX_NO_AD_CONTENT.getValue()), events);
        } finally {
            empty.stop();
        }
    }

    @Test
    public void openAdAreaShowsTheListPageInTheAppsViewAndClosesOnAPageError() {
        ViewGroup content = host.findViewById(android.R.id.content);
        FrameLayout parent = new FrameLayout(host);
        content.addView(parent);
        new RecommendNetworkCore().openAdArea(host, parent, new Rect(10, 20, 30, 40), AdModel.AREA_RECTANGLE, "menu", AdVerticalAlign.CENTER, container);
        AdSdkRule.await(() -> parent.getChildCount() > 0 && shadowOf((WebView) parent.getChildAt(0)).getLastLoadedUrl() != null);
        WebView view = (WebView) parent.getChildAt(0);
        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        assertEquals(Arrays.asList(10, 20, 30, 40), Arrays.asList(margins.leftMargin, margins.topMargin, margins.rightMargin, margins.bottomMargin));
        Uri login = Uri.parse(shadowOf(view).getLastLoadedUrl());
        assertEquals(sdk.base + "/recommend_la1_login", login.buildUpon().clearQuery().toString());
        Uri page = Uri.parse(login.getQueryParameter("rturl"));
        assertEquals(Arrays.asList(sdk.base + "/recommend_l2_app_index", "menu", "1"),
                Arrays.asList(page.buildUpon().clearQuery().toString(), page.getQueryParameter("ad_location"), page.getQueryParameter("vertical_align")));

        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageStarted(view, page.toString(), null);
        client.onPageFinished(view, page.toString());
        idle();
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(Arrays.asList("opened", "loaded"), events);

        client.onPageStarted(view, page.toString(), null);
        client.onReceivedError(view, WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_REFUSED", page.toString());
        client.onPageFinished(view, page.toString());
        idle();
        assertEquals(Arrays.asList("opened", "loaded", "failed " + ErrorCode.VALDELIX_UNEXPECTED_ERROR.getValue()), events);
        assertNull(parent.getParent());
    }
}
