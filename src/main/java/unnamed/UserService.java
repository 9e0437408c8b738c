/*
 * Registered by AppEnv.init and found through ServiceLocator. It keeps the source id and posts it
 * to /user, then parses the answer into UserInfo for the caller's listener. A null sourceId leaves
 * the key out of the body.
 */
package unnamed;

import com.alibaba.fastjson.JSON;
import com.android.volley.Response;
import com.yao.guang.base.beans.UserInfo;

/**
 * The user's side: keeps the attribution source id and asks the server for the user's info.
 */
public class UserService {

    public volatile String sourceId;

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public void requestUserInfo(Response.Listener<UserInfo> listener, Response.ErrorListener errorListener) {
        AttributionApi.post(AppEnv.application(), "/user", AttributionApi.body("sourceId", sourceId),
                response -> listener.onResponse(JSON.parseObject(response.toString(), UserInfo.class)), errorListener);
    }
}
