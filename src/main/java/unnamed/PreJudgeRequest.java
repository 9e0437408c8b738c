/*
 * Holds two posts. request posts an empty body to /prejudge and hands the raw answer to the
 * caller; sendBehavior posts typeCode and param to /behavior.
 */
package unnamed;

import android.content.Context;

import com.android.volley.Response;

import org.json.JSONObject;

/**
 * The pre-judge request, and the behaviour posts back to the attribution server.
 */
public class PreJudgeRequest {

    private final Context context;

    public PreJudgeRequest(Context context) {
        this.context = context;
    }

    public void request(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        AttributionApi.post(context, "/prejudge", null, listener, errorListener);
    }

    /**
     * 行为回传，结果通过 AttributionReporter 上报
     */
    public void sendBehavior(int typeCode, String param) {
        // Both outcomes are reported with mismatch false and differ only in success, which is true
        // only when the post succeeded.
        AttributionApi.post(context, "/behavior", AttributionApi.body("typeCode", typeCode, "param", param),
                response -> AttributionReporter.reportBehaviorResult(typeCode, param, false, true),
                error -> AttributionReporter.reportBehaviorResult(typeCode, param, false, false));
    }
}
