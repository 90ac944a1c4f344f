// Stand-in for the Cosmic platform's ThreadCache: values cached for the current thread (one request) by key.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class ThreadCache {

    private static final ThreadLocal<Map<Object, Object>> CACHE = ThreadLocal.withInitial(HashMap::new);

    private ThreadCache() {
    }

    public static Object get(Object key) {
        return CACHE.get().get(key);
    }

    /** The cached value of the key, computed by the supplier (and kept) when absent. */
    @SuppressWarnings("unchecked")
    public static <T> T get(Object key, Supplier<T> supplier) {
        Map<Object, Object> map = CACHE.get();
        if (map.containsKey(key)) {
            return (T) map.get(key);
        }
        T value = supplier.get();
        map.put(key, value);
        return value;
    }

    public static void put(Object key, Object value) {
        CACHE.get().put(key, value);
    }

    public static void remove(Object key) {
        CACHE.get().remove(key);
    }

    /** Host-internal: ends the current thread's request scope (drops everything it cached). */
    public static void clear() {
        CACHE.get().clear();
    }
}
