/*
 * Process-wide cache of the device's sid. Once sid is set, fetchIds answers at once; until then it
 * posts to /ids and answers from Volley's listener.
 */
package unnamed;

import android.content.Context;

/**
 * Fetches this device's ids from the attribution server once and keeps them. A failed fetch
 * answers an empty sid so that the flow goes on.
 */
public class IdFetcher {

    private static final IdFetcher instance = new IdFetcher();

    // null until the ids are fetched
    public volatile String sid;

    public interface Callback {
        void onIds(String sid);
    }

    public static IdFetcher getInstance() {
        return instance;
    }

    public void fetchIds(Context context, Callback callback) {
        // An answer without sid sets sid to "", which still counts as fetched, so later calls skip
        // the post.
        if (sid != null) {
            callback.onIds(sid);
            return;
        }
        AttributionApi.post(context, "/ids", null, response -> {
            sid = response.optString("sid");
            callback.onIds(sid);
        }, error -> {
            SdkLog.w("ygsdk", "获取设备 id 失败 " + error.getMessage());
            // sid stays null, so the next call posts again.
            callback.onIds("");
        });
    }
}
