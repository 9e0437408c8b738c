/*
 * Static registry keyed by class. register replaces any earlier service for the same class, and
 * get returns null for an unregistered one.
 */
package unnamed;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Services registered by class.
 */
public class ServiceLocator {

    private static final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

    public static <T> void register(Class<T> type, T service) {
        services.put(type, service);
    }

    /**
     * 返回为该类注册的服务，未注册返回 null
     */
    public static <T> T get(Class<T> type) {
        return type.cast(services.get(type));
    }
}
