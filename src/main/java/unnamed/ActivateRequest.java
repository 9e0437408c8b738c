/*
 * Posts to /activate with no body of its own, so AttributionApi sends only the device id and the
 * sdk's channel; the caller's listeners get the raw JSON answer.
 */
package unnamed;

import android.content.Context;

import com.android.volley.Response;

import org.json.JSONObject;

/**
 * The device's activation (and first attribution) request; the answer is a bean.
 */
public class ActivateRequest {

    private final Context context;

    public ActivateRequest(Context context) {
        this.context = context;
    }

    public void request(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        AttributionApi.post(context, "/activate", null, listener, errorListener);
    }
}
