/*
 * Keeps values in process memory, keyed by string, with a per-instance lifetime and entry cap
 * taken from the cache config. Reads check expiry lazily and drop stale entries. Writes first
 * sweep every expired entry and then insert. The access-ordered map evicts the least recently used
 * entry once the cap is passed. Every instance registers itself in a static list, so clearAll can
 * empty all of them at once. All map access goes through synchronized methods on the instance.
 */
package kd.epm.epdm.common.cache;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.cache.CacheConfigInfo;
import kd.epm.epbs.common.cache.ICache;

/**
 * 进程内缓存：按配置的超时（秒）过期，超过最大条数时淘汰最久未用的
 */
public class EpdmLocalMemoryCache implements ICache {

    private static final int DEFAULT_TIMEOUT = 60;
    private static final int DEFAULT_MAX_SIZE = 1000;
    /**
     * Registry of every instance built; the constructor adds to it, and clearAll walks it. A
     * copy-on-write list lets clearAll iterate while other threads construct caches.
     */
    private static final List<EpdmLocalMemoryCache> ALL = new CopyOnWriteArrayList<>();

    private final long timeoutMillis;
    private final int maxItemSize;
    private final LinkedHashMap<String, Entry> entries;

    public EpdmLocalMemoryCache(CacheConfigInfo config) {
        // A null config or a non-positive timeout falls back to 60 seconds; the max size follows
        // the same rule with 1000.
        int timeout = config == null || config.getTimeout() <= 0 ? DEFAULT_TIMEOUT : config.getTimeout();
        // The long literal keeps the multiplication in long arithmetic, e.g. 60 becomes 60000 ms.
        this.timeoutMillis = timeout * 1000L;
        this.maxItemSize = config == null || config.getMaxItemSize() <= 0 ? DEFAULT_MAX_SIZE : config.getMaxItemSize();
        // The third argument true gives access order, so each get moves a key to the tail.
        // removeEldestEntry runs after each put and drops the head once size exceeds the cap, e.g.
        // the 1001st key with a cap of 1000.
        this.entries = new LinkedHashMap<String, Entry>(16, 0.75f, true) {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Entry> eldest) {
                return size() > maxItemSize;
            }
        };
        ALL.add(this);
    }

    /**
     * 清空全部进程内缓存（数据整体重置时）
     */
    public static void clearAll() {
        ALL.forEach(EpdmLocalMemoryCache::invalidateAll);
    }

    @Override
    public <T> T getOrLoad(String key, Callable<T> loader) {
        T value = getIfPresent(key);
        if (value != null) {
            return value;
        }
        try {
            value = loader.call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        if (value != null) {
            put(key, value);
        }
        return value;
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T> T getIfPresent(String key) {
        Entry entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        // An entry is stale once its expiry time is earlier than now. Such an entry is removed
        // here and reported as a miss.
        if (entry.expireAt < System.currentTimeMillis()) {
            entries.remove(key);
            return null;
        }
        return (T) entry.value;
    }

    @Override
    public synchronized void put(String key, Object value) {
        if (key == null) {
            return;
        }
        // Putting null counts as an invalidation, because a null read already means a miss.
        if (value == null) {
            entries.remove(key);
            return;
        }
        // A full scan on each put, so expired entries do not take up cap slots that would push out
        // live ones.
        evictExpired();
        entries.put(key, new Entry(value, System.currentTimeMillis() + timeoutMillis));
    }

    @Override
    public synchronized void invalidateByKey(String key) {
        entries.remove(key);
    }

    @Override
    public synchronized void invalidateByKeys(String[] keys) {
        if (keys != null) {
            for (String key : keys) {
                entries.remove(key);
            }
        }
    }

    @Override
    public synchronized void invalidateAll() {
        entries.clear();
    }

    private void evictExpired() {
        long now = System.currentTimeMillis();
        for (Iterator<Entry> it = entries.values().iterator(); it.hasNext(); ) {
            if (it.next().expireAt < now) {
                it.remove();
            }
        }
    }

    /**
     * Stores the value with its absolute expiry time in epoch milliseconds, fixed when the value
     * is put.
     */
    private static final class Entry {
        private final Object value;
        private final long expireAt;

        private Entry(Object value, long expireAt) {
            this.value = value;
            this.expireAt = expireAt;
        }
    }
}
