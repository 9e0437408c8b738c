/*
 * Process-wide config map. ConcurrentHashMap allows reads and writes from any thread but rejects
 * null keys and values, and reset empties it.
 */
package unnamed;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The sdk config kept for the current channel.
 */
public class SdkConfig {

    private static final SdkConfig instance = new SdkConfig();

    public final Map<String, Object> values = new ConcurrentHashMap<>();

    public static SdkConfig getInstance() {
        return instance;
    }

    /**
     * 渠道变化后丢弃旧配置
     */
    public void reset() {
        values.clear();
    }
}
