/*
 * Walks a host through one flow and prints what it sees. The server answers with channel ch_ad,
 * type 3, behaviour code 5 and source src-1. The host gives privacy consent and the launch
 * trigger, then reads the attribution info, the nature flag and one behaviour report.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * A host app's part against the stand-in server (HostTest gives the device an id, starts the
 * server and calls AppEnv.init with its URL). Run alone: mvn -B test -Dtest=AttributionExample
 */
public class AttributionExample extends HostTest {

    @Test
    public void run() throws Exception {
        server.click(DEVICE, new JSONObject().put("activityChannel", "ch_ad").put("attributionType", 3)
                .put("behaviorCodes", new JSONArray().put("5")).put("info", new JSONObject().put("sourceId", "src-1")));
        AttributionManager manager = AttributionManager.getInstance();
        manager.onPrivacyConfirm(true);
        manager.postTrigger(3);
        await(() -> manager.activatedToday);

        List<AttributionResult> answers = new ArrayList<>();
        // With false, the info is answered at once from the activation just made, so
        // answers.get(0) is read without waiting.
        manager.getAttributionInfo(answers::add, false);
        AttributionResult info = answers.get(0);
        System.out.println("getAttributionInfo: code " + info.code + ", channel " + info.activityChannel
                + ", type " + info.attributionType + ", success " + info.attributionSuccess);
        System.out.println("isNatureChannel: " + manager.isNatureChannel());

        // Code 5 is in behaviorCodes, so it is sent and its event carries success true.
        manager.reportBehavior(5, "pay");
        await(() -> events("attribution_behavior") == 1);
        for (JSONObject event : server.received("/event")) {
            if ("attribution_behavior".equals(event.getString("event"))) {
                System.out.println("reportBehavior(5): " + event.getJSONObject("properties"));
            }
        }
    }
}
