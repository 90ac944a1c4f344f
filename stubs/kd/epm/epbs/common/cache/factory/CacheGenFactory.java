// Stand-in for the EPM base module's CacheGenFactory: hands out the shared caches (in-process here).
package kd.epm.epbs.common.cache.factory;

import kd.epm.epbs.common.cache.ICache;
import kd.epm.epbs.common.cache.LocalMemoryCache;

public class CacheGenFactory {

    private static final ICache COMMON = new LocalMemoryCache(0);

    private CacheGenFactory() {
    }

    /** The shared cache of the application. */
    public static ICache getCommonCache() {
        return COMMON;
    }
}
