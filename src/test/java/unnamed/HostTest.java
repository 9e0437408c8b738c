/*
 * Base for the sdk tests under Robolectric. Before each test it sets ANDROID_ID to DEVICE, starts
 * a new server, calls AppEnv.init with its URL, and clears the manager, the sid and the activation
 * flags. After each test the server stops.
 */
package unnamed;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * What a host app does before it calls the sdk: a device id, the stand-in server and AppEnv.init.
 * The sdk's singletons outlive a test, so their state is cleared first.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {

    static final String DEVICE = "device-1";

    Application app;
    SdkParams sdk;
    AttributionServerStub server;

    @Before
    public void startHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        server = new AttributionServerStub();
        sdk = new SdkParams();
        sdk.baseUrl = server.url();
        AppEnv.init(app, sdk);
        AttributionManager.instance = null;
        IdFetcher.getInstance().sid = null;
        ActivateState.getInstance().setState(false, false);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Polls up to 300 times, idling the main looper so Volley's answers are delivered and sleeping
     * 10 ms, about three seconds in all. It then fails if the condition still does not hold.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Lets every answer in flight arrive. */
    static void settle() throws InterruptedException {
        // The same loop without a condition, about 300 ms, for checks that something did not
        // happen.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Gives the server DEVICE's answer: the channel, attribution type 3 and the sid, where an
     * empty sid keeps the answer non-natural.
     */
    void click(String channel, String sid) throws Exception {
        server.click(DEVICE, new JSONObject().put("activityChannel", channel).put("attributionType", 3).put("sid", sid));
    }

    /**
     * Counts the /event posts whose event field equals name.
     */
    long events(String name) {
        return server.received("/event").stream().filter(e -> name.equals(e.optString("event"))).count();
    }
}
