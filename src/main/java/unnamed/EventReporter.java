/*
 * Posts each event as {"event": name, "properties": json} to /event with no listeners, so failures
 * are only logged. getInstance builds a new reporter on every call, and the reporter keeps nothing
 * but the context.
 */
package unnamed;

import android.content.Context;

import org.json.JSONObject;

/**
 * Posts events to the attribution server.
 */
public class EventReporter {

    private final Context context;

    private EventReporter(Context context) {
        this.context = context;
    }

    public static EventReporter getInstance(Context context) {
        return new EventReporter(context);
    }

    public void report(String event, JSONObject properties) {
        AttributionApi.post(context, "/event", AttributionApi.body("event", event, "properties", properties), null, null);
    }
}
