// Stand-in for the EPM base module's AppCacheServiceHelper: the application's key/value cache with timeouts (in-process).
package kd.epm.epbs.common.cache.helper;

import com.alibaba.fastjson.JSON;

import kd.epm.epbs.common.cache.LocalMemoryCache;

public class AppCacheServiceHelper {

    private static final LocalMemoryCache CACHE = new LocalMemoryCache(0);

    private AppCacheServiceHelper() {
    }

    /** Keeps a value for the given seconds. */
    public static void put(String key, Object value, int timeoutSeconds) {
        CACHE.put(key, value, timeoutSeconds);
    }

    /** The value as text (objects as JSON); null when absent or expired. */
    public static String getString(String key) {
        Object value = CACHE.getIfPresent(key);
        if (value == null || value instanceof String) {
            return (String) value;
        }
        return value instanceof Number || value instanceof Boolean ? value.toString() : JSON.toJSONString(value);
    }
}
