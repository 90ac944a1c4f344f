// Stand-in for the EPM base module's AppCacheProxyServiceHelper: the application cache reached through its service proxy.
package kd.epm.epbs.common.cache.helper;

public class AppCacheProxyServiceHelper {

    private AppCacheProxyServiceHelper() {
    }

    public static void put(String key, Object value, int timeoutSeconds) {
        AppCacheServiceHelper.put(key, value, timeoutSeconds);
    }

    public static String getString(String key) {
        return AppCacheServiceHelper.getString(key);
    }
}
