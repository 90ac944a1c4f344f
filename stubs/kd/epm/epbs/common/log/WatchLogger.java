// Stand-in for the EPBS base module's WatchLogger: a logger that can time a block (startWatch ... infoEnd).
package kd.epm.epbs.common.log;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class WatchLogger {

    private final Log log;
    private final boolean watch;
    private final ThreadLocal<Long> start = new ThreadLocal<>();

    WatchLogger(Class<?> clazz, boolean watch) {
        this.log = LogFactory.getLog(clazz);
        this.watch = watch;
    }

    /** Starts timing for the current thread; the next infoEnd reports the elapsed time. */
    public void startWatch() {
        start.set(System.currentTimeMillis());
    }

    public void info(String message) {
        log.info(message);
    }

    /** Logs the message with the milliseconds since startWatch (when watching) and stops the watch. */
    public void infoEnd(String message) {
        Long begin = start.get();
        start.remove();
        if (watch && begin != null) {
            log.info(message + " (cost " + (System.currentTimeMillis() - begin) + "ms)");
        } else {
            log.info(message);
        }
    }

    public void warn(String message) {
        log.warn(message);
    }

    public void error(String message) {
        log.error(message);
    }

    public void error(String message, Throwable t) {
        log.error(message, t);
    }

    public void error(Throwable t) {
        log.error(t == null ? null : t.getMessage(), t);
    }
}
