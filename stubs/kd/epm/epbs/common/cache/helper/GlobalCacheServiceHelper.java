// Stand-in for the EPM base module's GlobalCacheServiceHelper: the global caches (a common one, and a short-lived one).
package kd.epm.epbs.common.cache.helper;

import java.util.concurrent.Callable;

import kd.epm.epbs.common.cache.ICache;
import kd.epm.epbs.common.cache.LocalMemoryCache;

public class GlobalCacheServiceHelper {

    private static final ICache COMMON = new LocalMemoryCache(0);
    /** Entries of the temporary cache live ten minutes. */
    private static final ICache TEMPORARY = new LocalMemoryCache(600);

    private GlobalCacheServiceHelper() {
    }

    public static ICache getCommonCache() {
        return COMMON;
    }

    public static ICache getTemporaryCache() {
        return TEMPORARY;
    }

    public static <T> T getOrLoadFromCommonCache(String key, Callable<T> loader) {
        return COMMON.getOrLoad(key, loader);
    }
}
