/*
 * Plain bean that fastjson fills from a server answer; code is its status, 200 on success and 500
 * after a failed retry.
 */
package unnamed;

import java.util.Map;

/**
 * An attribution answer. reportData maps an event name to its properties.
 */
public class AttributionResult {

    public int code;
    public String activityChannel;
    public boolean natureChannel;
    public int attributionType;
    public boolean attributionSuccess;
    public Map<String, Map<String, Object>> reportData;

    /**
     * 归因成功且为非自然量
     */
    public boolean isValid() {
        return attributionSuccess && !natureChannel;
    }
}
