/*
 * Every request of the sdk goes through post: it lazily builds one shared Volley queue, adds the
 * device id and a missing channel to the body, and posts it to AppEnv.sdk().baseUrl plus the path.
 * AppEnv.init must have run first, since the URL and the default channel come from it.
 */
package unnamed;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The attribution server: one Volley queue, and a JSON post to the base URL in the sdk settings.
 * Every post carries the device id and, unless the body names one, the sdk's channel.
 */
public class AttributionApi {

    private static RequestQueue queue;

    public static synchronized void post(Context context, String path, JSONObject body,
                                         Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Built once from the application context; synchronized keeps two first posts from making
        // two queues.
        if (queue == null) {
            queue = Volley.newRequestQueue(context.getApplicationContext());
        }
        JSONObject json = body != null ? body : new JSONObject();
        try {
            json.put("deviceId", DeviceUtil.getDeviceId(context));
            if (!json.has("channel")) {
                json.put("channel", AppEnv.sdk().channel);
            }
        } catch (JSONException e) {
            SdkLog.w("ygsdk", e.getMessage());
        }
        // A null listener is replaced: answers are then ignored, and errors are logged with the
        // path.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, AppEnv.sdk().baseUrl + path, json,
                listener != null ? listener : response -> { },
                errorListener != null ? errorListener : error -> SdkLog.w("ygsdk", path + " 请求失败 " + error));
        request.setShouldCache(false);
        queue.add(request);
    }

    /**
     * Takes pairs of a String key at an even index and its value after it; body("typeCode", 5)
     * gives {"typeCode":5}, and with org.json a null value leaves the key out.
     */
    static JSONObject body(Object... keyValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < keyValues.length; i += 2) {
                json.put((String) keyValues[i], keyValues[i + 1]);
            }
        } catch (JSONException e) {
            SdkLog.w("ygsdk", e.getMessage());
        }
        return json;
    }
}
