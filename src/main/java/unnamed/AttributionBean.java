/*
 * fastjson fills it from the same answer as AttributionResult, plus behaviorCodes, the codes
 * reportBehavior accepts, and info.sourceId.
 */
package unnamed;

import java.util.List;

/**
 * The full answer of an activation or first attribution: the behaviour codes that may be
 * reported back and the source info.
 */
public class AttributionBean extends AttributionResult {

    public List<String> behaviorCodes;
    public Info info;

    public static class Info {
        public String sourceId;
    }
}
