/*
 * Posts {"channel": sdk.channel} to /channel without listeners, so a failure is only logged; a
 * null channel drops the key, and AttributionApi then fills in AppEnv's channel.
 */
package unnamed;

/**
 * Posts the sdk's channel for this device to the attribution server.
 */
public class ChannelSync {

    private final SdkParams sdk;

    private ChannelSync(SdkParams sdk) {
        this.sdk = sdk;
    }

    public static ChannelSync create(SdkParams sdk) {
        return new ChannelSync(sdk);
    }

    public void sync() {
        AttributionApi.post(AppEnv.application(), "/channel", AttributionApi.body("channel", sdk.channel), null, null);
    }
}
