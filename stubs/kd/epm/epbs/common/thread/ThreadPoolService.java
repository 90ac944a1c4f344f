// Stand-in for the EPBS base module's ThreadPoolService: runs tasks on the pool of a thread pool definition.
package kd.epm.epbs.common.thread;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import kd.epm.epbs.common.thread.define.IThreadPoolDef;

public final class ThreadPoolService {

    private final ThreadPoolExecutor executor;

    private ThreadPoolService(ThreadPoolExecutor executor) {
        this.executor = executor;
    }

    public static ThreadPoolService getInstance(IThreadPoolDef def) {
        return new ThreadPoolService(EpbsThreadPools.getTreadPoolByName(def.getName(), def.getCoreSize()));
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }

    /** Runs all tasks on the pool and waits for them; the first failure is rethrown after all finished. */
    public void batchExecute4Await(Collection<? extends Runnable> tasks) {
        if (tasks == null || tasks.isEmpty()) {
            return;
        }
        List<Future<?>> futures = new ArrayList<>(tasks.size());
        for (Runnable task : tasks) {
            futures.add(executor.submit(task));
        }
        RuntimeException failure = null;
        for (Future<?> f : futures) {
            try {
                f.get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            } catch (ExecutionException e) {
                if (failure == null) {
                    Throwable c = e.getCause();
                    if (c instanceof Error) {
                        throw (Error) c;
                    }
                    failure = c instanceof RuntimeException ? (RuntimeException) c : new IllegalStateException(c);
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }
}
