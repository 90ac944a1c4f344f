// Stand-in for the Cosmic platform's CacheConfigInfo: the settings of a local cache (timeout in seconds, maximum entries).
package kd.bos.cache;

public class CacheConfigInfo {

    private int timeout;
    private int maxItemSize;
    private boolean timeToLive;

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getMaxItemSize() {
        return maxItemSize;
    }

    public void setMaxItemSize(int maxItemSize) {
        this.maxItemSize = maxItemSize;
    }
}
