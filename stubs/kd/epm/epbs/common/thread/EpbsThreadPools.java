// Stand-in for the EPBS base module's EpbsThreadPools: named in-process thread pools for background work.
package kd.epm.epbs.common.thread;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class EpbsThreadPools {

    public static final String COMMON = "epbs_common";
    public static final String INTEGRATE = "di_Integrate";
    public static final String INTEGRATE_BAT = "di_Integrate-detail_bat";
    public static final String INTEGRATE_OUTPUT_BAT = "di_Integrate-output_bat";
    public static final String DATATRACE_FROM = "di_datatrace_from";

    private static final Log log = LogFactory.getLog(EpbsThreadPools.class);
    private static final Map<String, ThreadPoolExecutor> POOLS = new ConcurrentHashMap<>();
    /** Tasks handed to a pool by run(...) and not finished yet (a new worker may not count as active at first). */
    private static final AtomicInteger PENDING = new AtomicInteger();

    private EpbsThreadPools() {
    }

    /** The pool of that name, created on first use (threads grow on demand, idle ones end after a minute). */
    public static ThreadPoolExecutor getTreadPoolByName(String name) {
        return getTreadPoolByName(name, 0);
    }

    /** The pool of that name, keeping {@code coreSize} idle threads alive when it is first created. */
    static ThreadPoolExecutor getTreadPoolByName(String name, int coreSize) {
        return POOLS.computeIfAbsent(name, n -> newPool(n, coreSize));
    }

    public static void commonExecute(Runnable task) {
        run(COMMON, task);
    }

    public static void runInIntegrateThread(Runnable task) {
        run(INTEGRATE, task);
    }

    public static void runInIntegrateBatThread(Runnable task) {
        run(INTEGRATE_BAT, task);
    }

    public static void runInIntegrateOutPutBatThread(Runnable task) {
        run(INTEGRATE_OUTPUT_BAT, task);
    }

    public static void runDataTraceFromThread(Runnable task) {
        run(DATATRACE_FROM, task);
    }

    /**
     * Host-internal: waits until no pool has a running or queued task (tasks may start others).
     *
     * @return true when all pools became idle within the time
     */
    public static boolean awaitIdle(long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        int quietRounds = 0;
        while (System.currentTimeMillis() < end) {
            boolean idle = PENDING.get() == 0 && POOLS.values().stream().allMatch(p -> p.getActiveCount() == 0 && p.getQueue().isEmpty());
            quietRounds = idle ? quietRounds + 1 : 0;
            if (quietRounds >= 3) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    private static void run(String pool, Runnable task) {
        PENDING.incrementAndGet();
        try {
            getTreadPoolByName(pool).execute(() -> {
                try {
                    task.run();
                } catch (RuntimeException | Error e) {
                    log.error("task in pool " + pool + " failed: " + e.getMessage(), e);
                    throw e;
                } finally {
                    PENDING.decrementAndGet();
                }
            });
        } catch (RuntimeException e) {
            PENDING.decrementAndGet();
            throw e;
        }
    }

    private static ThreadPoolExecutor newPool(String name, int coreSize) {
        AtomicInteger seq = new AtomicInteger();
        ThreadFactory factory = r -> {
            Thread t = new Thread(r, name + "-" + seq.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
        return new ThreadPoolExecutor(Math.max(coreSize, 0), Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<>(), factory);
    }
}
