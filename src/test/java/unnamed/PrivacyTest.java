/*
 * Robolectric tests drive the AttributionManager singleton through refusal of privacy consent,
 * late consent and lost connectivity. Callbacks given as method references collect results in the
 * infos and sources lists. Each test then checks the result codes and the posts that the local
 * server stub recorded per path.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

/** J3 privacy consent and refusal, J6 and J7 offline. */
public class PrivacyTest extends HostTest {

    /**
     * JUnit makes a new test instance for each method, so these lists start empty in every test.
     */
    final List<AttributionResult> infos = new ArrayList<>();
    final List<AttributionBean> sources = new ArrayList<>();

    @Test
    public void refusalAnswersWaitingCallersAndLaterOnesWithMinusTwo() throws Exception {
        AttributionManager manager = AttributionManager.getInstance();
        // Two requests are made before the refusal and two after it, so a count of two in each
        // list shows that both the waiting callers and the later callers are answered.
        manager.getAttributionInfo(infos::add, true);
        manager.requestSourceAttribution(3, sources::add);
        manager.onPrivacyConfirm(false);
        manager.getAttributionInfo(infos::add, true);
        manager.requestSourceAttribution(3, sources::add);
        settle();
        assertEquals(2, infos.size());
        assertEquals(2, sources.size());
        for (AttributionResult r : infos) assertEquals(-2, r.code);
        for (AttributionBean b : sources) assertEquals(-2, b.code);
        // No /activate post means that the refusal kept activation from reaching the server.
        assertTrue(server.received("/activate").isEmpty());
    }

    @Test
    public void consentAfterLaunchRunsTheDeferredFirstAttribution() throws Exception {
        // The channel given here is the activityChannel the result is expected to carry once
        // consent is given.
        click("ch_ad", "");
        AttributionManager manager = AttributionManager.getInstance();
        manager.postTrigger(3);
        manager.getAttributionInfo(infos::add, true);
        // Waiting for the /user post shows that work before consent still runs, while the
        // attribution answer stays held back.
        await(() -> server.received("/user").size() == 1);
        assertTrue("pending before consent", infos.isEmpty() && manager.pendingAttribution);
        manager.onPrivacyConfirm(true);
        await(() -> infos.size() == 1);
        assertEquals("ch_ad", infos.get(0).activityChannel);
        // Two activate posts are expected once consent is given.
        await(() -> server.received("/activate").size() == 2);
    }

    @Test
    public void offlineRequestsAnswerMinusOne() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline. The lists are read without any
        // waiting, so the -1 answers must arrive during the calls themselves.
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        AttributionManager manager = AttributionManager.getInstance();
        manager.getAttributionInfo(infos::add, true);
        manager.requestSourceAttribution(3, sources::add);
        assertEquals(-1, infos.get(0).code);
        assertEquals(-1, sources.get(0).code);
    }
}
