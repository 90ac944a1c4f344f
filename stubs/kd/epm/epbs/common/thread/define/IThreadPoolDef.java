// Stand-in for the EPBS base module's IThreadPoolDef: definition of a named thread pool.
package kd.epm.epbs.common.thread.define;

public interface IThreadPoolDef {

    /** Pool name; an enum constant's name by default. */
    default String getName() {
        return this instanceof Enum ? ((Enum<?>) this).name() : getClass().getName();
    }

    /** Threads kept alive when idle. */
    default int getCoreSize() {
        return Math.max(2, Runtime.getRuntime().availableProcessors());
    }
}
