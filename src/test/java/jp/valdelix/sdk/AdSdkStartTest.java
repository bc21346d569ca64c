package jp.valdelix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.net.ConnectException;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicReference;

import jp.valdelix.sdk.common.ValdelixErrors.ErrorCode;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.ValdelixWebViewActivity;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.recommend.RecommendNetworkCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdSdkStartTest {
    private static Throwable initialize(RecommendNetworkCore core) throws InterruptedException {
        AtomicReference<Throwable> failure = new AtomicReference<>();
        core.initialize(new ValdelixNetworkHandler() {
            @Override public void onSuccess(Object result) { failure.set(new AssertionError("succeeded: " + result)); }
            @Override public void onFailure(Throwable error) { failure.set(error); }
        });
        for (int i = 0; i < 500 && failure.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return failure.get();
    }

    @Test
    public void initializeNeedsTheContextThenReachesTheServer() throws Exception {
        ValdelixSettings.setup(null, null);
        assertEquals(ErrorCode.VALDELIX_NEED_TO_INITIALIZE.getMessage(), initialize(new RecommendNetworkCore()).getMessage());

        int closedPort;
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        ValdelixSettings.setup(RuntimeEnvironment.getApplication(), "http://127.0.0.1:" + closedPort);
        assertTrue(initialize(new RecommendNetworkCore()) instanceof ConnectException);
    }

    @Test
    public void webViewActivityShowsItsPage() {
        ValdelixSettings.setup(RuntimeEnvironment.getApplication(), "http://127.0.0.1:1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ValdelixWebViewActivity.class).putExtra("url", "http://127.0.0.1:1/page");
        ValdelixWebViewActivity activity = Robolectric.buildActivity(ValdelixWebViewActivity.class, intent).setup().get();
        ViewGroup layer = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://127.0.0.1:1/page", shadowOf((WebView) layer.getChildAt(0)).getLastLoadedUrl());
    }
}
