/*
 * Process-wide, memory-only slot for the last saved bean; volatile, so every thread sees the
 * latest save.
 */
package unnamed;

/**
 * The latest attribution bean, in memory.
 */
public class BeanCache {

    private static final BeanCache instance = new BeanCache();

    public volatile AttributionBean bean;

    public static BeanCache getInstance() {
        return instance;
    }

    public void save(AttributionBean bean) {
        this.bean = bean;
    }
}
