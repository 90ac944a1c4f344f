// Stand-in for the EPM base module's in-process cache: an ICache over a map, entries optionally expiring after some seconds.
package kd.epm.epbs.common.cache;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.exception.KDBizException;

public class LocalMemoryCache implements ICache {

    private static final List<LocalMemoryCache> ALL = new CopyOnWriteArrayList<>();

    private final Map<String, Object[]> entries = new ConcurrentHashMap<>();
    private final int defaultTimeoutSeconds;

    /** A cache whose entries expire after the given seconds (0: never). */
    public LocalMemoryCache(int defaultTimeoutSeconds) {
        this.defaultTimeoutSeconds = defaultTimeoutSeconds;
        ALL.add(this);
    }

    /** Host-internal: empties every in-process cache (between runs on fresh data). */
    public static void clearAll() {
        ALL.forEach(LocalMemoryCache::invalidateAll);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getOrLoad(String key, Callable<T> loader) {
        Object[] entry = live(key);
        if (entry != null) {
            return (T) entry[0];
        }
        T value;
        try {
            value = loader.call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
        if (value != null) {
            put(key, value);
        }
        return value;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getIfPresent(String key) {
        Object[] entry = live(key);
        return entry == null ? null : (T) entry[0];
    }

    @Override
    public void put(String key, Object value) {
        put(key, value, defaultTimeoutSeconds);
    }

    /** Keeps a value for the given seconds (0: until invalidated). */
    public void put(String key, Object value, int timeoutSeconds) {
        if (value == null) {
            entries.remove(key);
            return;
        }
        long expires = timeoutSeconds > 0 ? System.currentTimeMillis() + timeoutSeconds * 1000L : Long.MAX_VALUE;
        entries.put(key, new Object[]{value, expires});
    }

    @Override
    public void invalidateByKey(String key) {
        entries.remove(key);
    }

    @Override
    public void invalidateByKeys(String[] keys) {
        for (String key : keys) {
            entries.remove(key);
        }
    }

    @Override
    public void invalidateAll() {
        entries.clear();
    }

    private Object[] live(String key) {
        Object[] entry = key == null ? null : entries.get(key);
        if (entry != null && (Long) entry[1] < System.currentTimeMillis()) {
            entries.remove(key);
            return null;
        }
        return entry;
    }
}
