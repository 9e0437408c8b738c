/*
 * Drives the manager's activation path against the server. It covers answering and keeping a bean,
 * once-a-day activation, a sid making the answer natural, one retry on failure, the permission
 * trigger, the delayed activation and the behaviour check against the bean's codes. Each test
 * starts from HostTest's cleared state.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** J4 daily activation, J6 online, J2 permission trigger, J5 delayed activation, J11 behaviour report. */
public class ActivationTest extends HostTest {

    /**
     * Collects every bean handed to requestSourceAttribution's callback, in order.
     */
    final List<AttributionBean> beans = new ArrayList<>();

    @Test
    public void activationAnswersSavesSyncsAndStoresTheBean() throws Exception {
        // An empty sid gives a non-natural answer for ch_ad, which the sdk adopts as its own
        // channel and syncs once.
        click("ch_ad", "");
        AttributionManager manager = AttributionManager.getInstance();
        manager.onPrivacyConfirm(true);
        manager.requestSourceAttribution(3, beans::add);
        await(() -> beans.size() == 1);
        assertEquals(200, beans.get(0).code);
        assertEquals("ch_ad", beans.get(0).activityChannel);
        assertFalse(manager.isNatureChannel());
        assertEquals("ch_ad", sdk.channel);
        await(() -> server.received("/channel").size() == 1 && manager.loadCachedBean() != null);
        await(() -> events("attribution_request_process") == 1 && events("attribution_result") == 1);

        // A second activation and request on the same day reuse the first bean object and post no
        // second /activate.
        manager.activateDevice();
        manager.requestSourceAttribution(3, beans::add);
        assertSame(beans.get(0), beans.get(1));
        settle();
        assertEquals("once a day", 1, server.received("/activate").size());

        // Moving the last activation back one day, 86,400,000 ms, makes the next request wait for
        // a fresh activation, which answers a new bean.
        manager.lastActivateTime -= 24 * 60 * 60 * 1000L;
        manager.requestSourceAttribution(3, beans::add);
        manager.activateDevice();
        await(() -> server.received("/activate").size() == 2 && beans.size() == 3);
        assertTrue("the next day waits for its activation", beans.get(0) != beans.get(2));

        // A fresh manager with no network still answers ch_ad, so the bean and channel outlive the
        // old instance.
        AttributionManager.instance = null;
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AttributionManager.getInstance().requestSourceAttribution(3, beans::add);
        assertEquals("ch_ad", beans.get(3).activityChannel);
        assertEquals("ch_ad", AttributionManager.getInstance().getActivityChannel());
    }

    @Test
    public void aSidMakesTheActivationNaturalAndNothingIsSynced() throws Exception {
        // With sid-1 the answer is natural, so nothing is posted to /channel.
        click("ch_ad", "sid-1");
        AttributionManager manager = AttributionManager.getInstance();
        manager.onPrivacyConfirm(true);
        manager.postTrigger(3);
        await(() -> manager.activatedToday);
        assertTrue(manager.isNatureChannel());
        settle();
        assertTrue(server.received("/channel").isEmpty());
    }

    @Test
    public void failedActivationIsRetriedOnceThenAnswers500() throws Exception {
        // Every /activate fails, so the request is retried once (two posts) and then answered with
        // code 500; each attempt emits an attribution_request_process event.
        server.fail("/activate", true);
        AttributionManager manager = AttributionManager.getInstance();
        manager.onPrivacyConfirm(true);
        manager.requestSourceAttribution(3, beans::add);
        await(() -> beans.size() == 1);
        assertEquals(500, beans.get(0).code);
        assertEquals(2, server.received("/activate").size());
        await(() -> events("attribution_request_process") == 2);
    }

    @Test
    public void permissionTriggerActivatesOnceWhenThePermissionWasMissing() throws Exception {
        AttributionManager manager = AttributionManager.getInstance();
        // Without phone permission, launch trigger 3 does not activate; triggers 1 and 2 then lead
        // to exactly one activation.
        manager.hasPhonePermission = false;
        manager.onPrivacyConfirm(true);
        manager.postTrigger(3);
        settle();
        assertTrue(server.received("/activate").isEmpty());
        manager.postTrigger(1);
        manager.postTrigger(2);
        await(() -> manager.activatedToday);
        assertEquals(1, server.received("/activate").size());
    }

    @Test
    public void delayedActivationActivates() throws Exception {
        AttributionManager manager = AttributionManager.getInstance();
        manager.onPrivacyConfirm(true);
        // With launched set, the delayed activation fires within the 11 minutes of main-looper
        // time idled here.
        manager.launched = true;
        manager.delayActivateDevice();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
        await(() -> manager.activatedToday);
    }

    @Test
    public void behaviourOutsideTheBeansCodesIsReportedAsMismatchAndNotSent() throws Exception {
        // Only code 5 is in the bean's behaviorCodes. Reporting 6 emits a mismatch event without
        // posting, while reporting 5 posts once to /behavior and emits a success event.
        server.click(DEVICE, new JSONObject().put("activityChannel", "ch_ad").put("behaviorCodes", new JSONArray().put("5")));
        AttributionManager manager = AttributionManager.getInstance();
        manager.onPrivacyConfirm(true);
        manager.postTrigger(3);
        await(() -> manager.activatedToday);
        manager.reportBehavior(6, "p");
        manager.reportBehavior(5, "p");
        await(() -> events("attribution_behavior") == 2);
        assertEquals(1, server.received("/behavior").size());
        assertEquals(5, server.received("/behavior").get(0).getInt("typeCode"));
        // Each behaviour event must have mismatch exactly when its code is not 5, and success
        // exactly when it is.
        for (JSONObject event : server.received("/event")) {
            JSONObject properties = event.getJSONObject("properties");
            if (properties.has("mismatch")) {
                boolean matched = properties.getInt("typeCode") == 5;
                assertEquals(!matched, properties.getBoolean("mismatch"));
                assertEquals(matched, properties.getBoolean("success"));
            }
        }
    }
}
