// Stand-in for the Cosmic platform's PageCache: string values kept per page id, shared in process.
package kd.bos.mvc.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {

    private static final Map<String, Map<String, String>> PAGES = new ConcurrentHashMap<>();

    private final String pageId;

    public PageCache(String pageId) {
        this.pageId = pageId;
    }

    private Map<String, String> values() {
        return PAGES.computeIfAbsent(pageId, k -> new ConcurrentHashMap<>());
    }

    @Override
    public String get(String key) {
        return values().get(key);
    }

    @Override
    public void put(String key, String value) {
        if (value == null) {
            values().remove(key);
        } else {
            values().put(key, value);
        }
    }

    @Override
    public void remove(String key) {
        values().remove(key);
    }

    /** Host: forgets every page's values. */
    public static void clearAll() {
        PAGES.clear();
    }
}
