package jp.valdelix.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.File;
import java.util.function.BooleanSupplier;

import adserver.AdServer;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.adview.ValdelixAdViewOwn;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the stand-in ad server on loopback, hands the SDK the app's context and the server, and
 * gives the device an advertising ID with tracking allowed (tests change it as they need), with none
 * of the SDK's native data left from an earlier test.
 */
public class AdSdkRule extends ExternalResource {
    public AdServer server;
    public String base;

    @Override
    protected void before() throws Throwable {
        server = new AdServer(new File("stubs/adserver/data"));
        base = server.start();
        AdvertisingIdClient.setAnswer("test-adid-0001", false);
        ValdelixSettings.setup(RuntimeEnvironment.getApplication(), base);
        // The SDK keeps the parsed native data and the cached L14/L15 in statics; a new process has none.
        ValdelixAdViewOwn.clearAllData();
        ValdelixAdViewOwn.removeJsonCache();
    }

    @Override
    protected void after() {
        server.stop();
    }

    /** Runs the main looper, where the SDK's HTTP answers arrive, until the condition holds (10 s at most). */
    public static void await(BooleanSupplier condition) {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
