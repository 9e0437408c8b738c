/*
 * Checks when the manager asks the server. getAttributionInfo with true waits for the launch
 * trigger, which leads to pre-judge for an activated device and first attribution for a new one.
 * Each request runs once and is retried once on failure, and every result passes through the
 * host's interceptor.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** J2 launch trigger, J7 attribution info, J8 first attribution, J9 pre-judge, J10 result interceptor. */
public class FlowTest extends HostTest {

    /**
     * Answers given to getAttributionInfo and addCallback callbacks, in order.
     */
    final List<AttributionResult> infos = new ArrayList<>();

    @Test
    public void launchRunsPreJudgeForAnActivatedDevice() throws Exception {
        // The host marks the device as activated, which selects the pre-judge path.
        ActivateState.getInstance().setState(false, true);
        server.click(DEVICE, new JSONObject().put("activityChannel", "ch_ad")
                .put("reportData", new JSONObject().put("ad_show", new JSONObject().put("k", "v"))));
        AttributionManager manager = AttributionManager.getInstance();
        manager.onPrivacyConfirm(true);
        // With true the call waits, and no /prejudge is posted before postTrigger(3).
        manager.getAttributionInfo(infos::add, true);
        settle();
        assertTrue(server.received("/prejudge").isEmpty());
        manager.postTrigger(3);
        await(() -> infos.size() == 1);
        assertEquals("ch_ad", infos.get(0).activityChannel);
        // The answer's reportData becomes one ad_show event, and an activation still follows.
        await(() -> events("ad_show") == 1 && server.received("/activate").size() == 1);
    }

    @Test
    public void launchRunsFirstAttributionForAConsentedNewDevice() throws Exception {
        // For a device not yet activated, after consent the launch runs first attribution;
        // together with the activation, that makes two /activate posts.
        click("ch_ad", "");
        AttributionManager manager = AttributionManager.getInstance();
        manager.onPrivacyConfirm(true);
        manager.getAttributionInfo(infos::add, true);
        manager.postTrigger(3);
        await(() -> infos.size() == 1);
        assertEquals("ch_ad", infos.get(0).activityChannel);
        await(() -> server.received("/activate").size() == 2);

        // Called with false after the answer, the cached result comes back at once with code 200.
        manager.getAttributionInfo(infos::add, false);
        assertEquals("cached answer", 200, infos.get(1).code);
    }

    @Test
    public void activatedDeviceWaitsWhileTheSdkHasAChannelAndPreJudgesBeforeLaunchWhenEnabled() throws Exception {
        // While the sdk has its own channel, store, an activated device gets no pre-judge, even
        // after waiting.
        ActivateState.getInstance().setState(false, true);
        sdk.channel = "store";
        AttributionManager manager = AttributionManager.getInstance();
        manager.getAttributionInfo(infos::add, true);
        settle();
        assertTrue(server.received("/prejudge").isEmpty());
        sdk.channel = null;
        // With no channel and preJudgeEnabled set, pre-judge runs before any launch trigger. The
        // flag is static and outlives the test, so finally clears it.
        PrivacyHelper.config.preJudgeEnabled = true;
        try {
            manager.getAttributionInfo(infos::add, true);
            await(() -> infos.size() == 2);
        } finally {
            PrivacyHelper.config.preJudgeEnabled = false;
        }
    }

    @Test
    public void firstAttributionRunsOnceAndCachesOnlyANonNaturalAnswer() throws Exception {
        AttributionManager manager = AttributionManager.getInstance();
        // Before any click the answer is natural, so no nature flag is written to the
        // scenesdkother preferences.
        manager.requestFirstAttribution();
        await(manager::hasRequestedAttribution);
        assertFalse(app.getSharedPreferences("scenesdkother", 0).contains("key_source_is_nature_channel"));

        server.click(DEVICE, new JSONObject().put("activityChannel", "ch_ad").put("info", new JSONObject().put("sourceId", "src-1")));
        manager.addCallback(infos::add);
        // The natural first answer left nothing cached, so the second call posts again, while the
        // third adds neither a post nor a second answer: two /activate posts in all and one
        // answer.
        manager.requestFirstAttribution();
        manager.requestFirstAttribution();
        await(() -> infos.size() == 1);
        assertEquals(2, server.received("/activate").size());
        // The bean's info.sourceId reaches UserService, and a fresh manager reads the channel
        // back.
        assertEquals("src-1", ServiceLocator.get(UserService.class).sourceId);
        AttributionManager.instance = null;
        assertEquals("ch_ad", AttributionManager.getInstance().getActivityChannel());
    }

    @Test
    public void preJudgeRunsOnceAndSkipsTheIdsPathWhenIdsAreKept() throws Exception {
        click("ch_ad", "");
        // A kept sid skips the /ids post, and two pre-judge calls post once and answer once.
        IdFetcher.getInstance().sid = "sid-1";
        AttributionManager manager = AttributionManager.getInstance();
        manager.addCallback(infos::add);
        manager.requestPreJudge();
        manager.requestPreJudge();
        await(() -> infos.size() == 1);
        assertFalse(manager.isNatureChannel());
        assertEquals(1, server.received("/prejudge").size());
        assertTrue(server.received("/ids").isEmpty());
    }

    @Test
    public void failedRequestsAreRetriedOnceThenAnswer500() throws Exception {
        // Both paths fail, so each request is retried once (two posts per path) and its callback
        // gets code 500.
        server.fail("/activate", true);
        server.fail("/prejudge", true);
        AttributionManager manager = AttributionManager.getInstance();
        manager.addCallback(infos::add);
        manager.requestFirstAttribution();
        await(() -> infos.size() == 1);
        manager.addCallback(infos::add);
        manager.requestPreJudge();
        await(() -> infos.size() == 2);
        assertEquals(500, infos.get(0).code);
        assertEquals(500, infos.get(1).code);
        assertEquals(2, server.received("/activate").size());
        assertEquals(2, server.received("/prejudge").size());
    }

    @Test
    public void resultsGoOnThroughTheHostsInterceptorWithItsLogicNature() throws Exception {
        List<AttributionResult> intercepted = new ArrayList<>();
        // The interceptor records each result and allows it with logic nature false.
        sdk.resultInterceptor = (result, callback) -> {
            intercepted.add(result);
            callback.onAllow(result instanceof AttributionBean ? (AttributionBean) result : null, false);
        };
        List<AttributionBean> beans = new ArrayList<>();
        AttributionManager manager = AttributionManager.getInstance();
        manager.onPrivacyConfirm(true);
        manager.requestSourceAttribution(3, beans::add);
        await(() -> beans.size() == 1);
        // The bean itself stays natural, but the manager's nature flag follows the interceptor's
        // false.
        assertTrue(beans.get(0).natureChannel);
        assertFalse(manager.isNatureChannel());

        manager.addCallback(infos::add);
        manager.requestFirstAttribution();
        await(() -> infos.size() == 1);
        manager.addCallback(infos::add);
        manager.requestPreJudge();
        await(() -> infos.size() == 2);
        // Source attribution, first attribution and pre-judge each went through the interceptor
        // once, and the logic nature survives a new manager.
        assertEquals(3, intercepted.size());
        AttributionManager.instance = null;
        assertFalse("cached logic nature", AttributionManager.getInstance().isNatureChannel());
    }
}
