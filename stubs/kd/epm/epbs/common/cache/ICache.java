// Stand-in for the EPM base module's ICache: a key/value cache with load-on-miss and invalidation.
package kd.epm.epbs.common.cache;

import java.util.concurrent.Callable;

public interface ICache {

    <T> T getOrLoad(String key, Callable<T> loader);

    <T> T getIfPresent(String key);

    void put(String key, Object value);

    void invalidateByKey(String key);

    void invalidateByKeys(String[] keys);

    void invalidateAll();
}
