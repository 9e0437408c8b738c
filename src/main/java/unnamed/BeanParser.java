/*
 * Converts a Volley JSONObject answer into a bean by serialising it to a string and letting
 * fastjson map the fields by name.
 */
package unnamed;

import com.alibaba.fastjson.JSON;

import org.json.JSONObject;

/**
 * Reads the attribution server's answers.
 */
public class BeanParser {

    public static AttributionBean parseBean(JSONObject json) {
        return JSON.parseObject(json.toString(), AttributionBean.class);
    }

    public static AttributionResult parseResult(JSONObject json) {
        return JSON.parseObject(json.toString(), AttributionResult.class);
    }
}
