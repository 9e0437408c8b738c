/*
 * Sends one /event post per reportData entry; {"ad_show": {"k": "v"}} gives one ad_show event with
 * k=v. Null data sends nothing.
 */
package unnamed;

import org.json.JSONObject;

import java.util.Map;

/**
 * Reports each entry of a result's report data as an event.
 */
public class EventTracker {

    public static void track(Map<String, Map<String, Object>> reportData) {
        if (reportData == null) return;
        for (Map.Entry<String, Map<String, Object>> entry : reportData.entrySet()) {
            EventReporter.getInstance(AppEnv.application()).report(entry.getKey(), new JSONObject(entry.getValue()));
        }
    }
}
