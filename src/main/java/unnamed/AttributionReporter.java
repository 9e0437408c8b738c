/*
 * Turns attribution outcomes into /event posts through EventReporter. reportResult sends the
 * answer's channel, nature flag, type, success and the sid as attribution_result.
 * reportBehaviorResult sends a behaviour's code, parameter, mismatch and success flags as
 * attribution_behavior.
 */
package unnamed;

/**
 * The attribution events: an activation's result and a behaviour report's outcome.
 */
public class AttributionReporter {

    public static void reportResult(AttributionBean bean, String sid) {
        EventReporter.getInstance(AppEnv.application()).report("attribution_result", AttributionApi.body(
                "activityChannel", bean.activityChannel, "isNatureChannel", bean.natureChannel,
                "attributionType", bean.attributionType, "isAttributionSuccess", bean.attributionSuccess, "sid", sid));
    }

    public static void reportBehaviorResult(int typeCode, String param, boolean mismatch, boolean success) {
        EventReporter.getInstance(AppEnv.application()).report("attribution_behavior", AttributionApi.body(
                "typeCode", typeCode, "param", param, "mismatch", mismatch, "success", success));
    }
}
