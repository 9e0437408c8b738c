/*
 * These tests check what AttributionManager.getInstance() reads from the "scenesdkother"
 * preferences written by an earlier run, and the defaults it uses when nothing is stored. They
 * also check that AttributionProviders returns null without a context, and otherwise returns a
 * provider carrying the given id and context.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J1 start and cached state, J12 cached reads, J13 provider lookups. */
public class StartTest extends HostTest {

    @Test
    public void startLoadsStateOfAnEarlierRun() {
        // The store is filled before getInstance so the instance can read it. commit writes
        // synchronously, so the values are there before the read.
        app.getSharedPreferences("scenesdkother", 0).edit()
                .putString("key_source_activity_channel", "ch_saved")
                .putBoolean("key_source_is_nature_channel", false)
                .putInt("key_source_attributionType", 3)
                .putBoolean("key_source_isAttributionSuccess", true)
                .putBoolean("key_source_isLogicNature", true)
                .putBoolean("key_has_request_attribution", true).commit();
        AttributionManager manager = AttributionManager.getInstance();
        assertEquals("ch_saved", manager.getActivityChannel());
        // The saved channel is also handed to sdk.channel.
        assertEquals("ch_saved", sdk.channel);
        assertEquals(3, manager.attributionType);
        assertTrue(manager.attributionSuccess);
        assertFalse(manager.natureChannel);
        // natureChannel is stored as false, but isNatureChannel still gives true because the
        // stored logic-nature flag takes precedence.
        assertTrue("logic nature wins", manager.isNatureChannel());
        assertTrue(manager.hasRequestedAttribution());
    }

    @Test
    public void emptyStoreIsNaturalWithoutChannel() {
        AttributionManager manager = AttributionManager.getInstance();
        // With nothing stored, isNatureChannel defaults to true even though logicNature stays
        // null.
        assertTrue(manager.isNatureChannel());
        assertNull(manager.logicNature);
        assertNull(sdk.channel);
        assertFalse(manager.hasRequestedAttribution());
        assertNull(manager.loadCachedBean());
    }

    @Test
    public void providersAreMadeForTheirId() {
        // A null context gives null from both lookups, whatever the id.
        assertNull(AttributionProviders.getSourceProvider(null, "a"));
        assertNull(AttributionProviders.getSecondaryProvider(null, "a"));
        assertEquals("a", AttributionProviders.getSourceProvider(app, "a").id);
        assertSame(app, AttributionProviders.getSecondaryProvider(app, "b").context);
    }
}
