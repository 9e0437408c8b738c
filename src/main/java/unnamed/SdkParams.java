/*
 * Mutable settings object kept by AppEnv, so a later change to channel is seen by every post.
 * hasChannel is false for both a null and an empty channel.
 */
package unnamed;

import android.text.TextUtils;

/**
 * The settings that the host app hands to {@link AppEnv#init}: its channel, the result
 * interceptor, the attribution server's base URL and the dev flag.
 */
public class SdkParams {

    public String channel;
    public ResultInterceptor resultInterceptor;
    public String baseUrl;
    public boolean devMode;

    public ResultInterceptor getResultInterceptor() {
        return resultInterceptor;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public boolean hasChannel() {
        return !TextUtils.isEmpty(channel);
    }
}
