// Stand-in for the EPBS base module's EpbsLogFactory: creates WatchLoggers over the platform log.
package kd.epm.epbs.common.log;

public final class EpbsLogFactory {

    private EpbsLogFactory() {
    }

    public static WatchLogger getWatchLogInstance(Class<?> clazz) {
        return new WatchLogger(clazz, true);
    }

    /** @param watch whether infoEnd reports the time elapsed since startWatch */
    public static WatchLogger getWatchLogInstance(boolean watch, Class<?> clazz) {
        return new WatchLogger(clazz, watch);
    }
}
