// Stand-in for the EPBS base module's EpbsFuture: a CompletableFuture running on the base module's common pool.
package kd.epm.epbs.common.thread;

import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public final class EpbsFuture<T> {

    private static final String POOL = "epbs_future";

    private final CompletableFuture<T> future;

    private EpbsFuture(CompletableFuture<T> future) {
        this.future = future;
    }

    private static Executor executor() {
        return EpbsThreadPools.getTreadPoolByName(POOL);
    }

    public static <T> EpbsFuture<T> supplyAsync(Supplier<T> supplier) {
        return new EpbsFuture<>(CompletableFuture.supplyAsync(supplier, executor()));
    }

    public static EpbsFuture<Void> allOf(EpbsFuture<?>... futures) {
        return new EpbsFuture<>(CompletableFuture.allOf(
                Arrays.stream(futures).map(f -> f.future).toArray(CompletableFuture[]::new)));
    }

    /** Waits for the value; a failure is rethrown unchecked (CompletionException). */
    public T join() {
        return future.join();
    }

    public <U, V> EpbsFuture<V> thenCombine(EpbsFuture<? extends U> other, BiFunction<? super T, ? super U, ? extends V> fn) {
        return new EpbsFuture<>(future.thenCombine(other.future, fn));
    }

    public EpbsFuture<Void> thenAcceptAsync(Consumer<? super T> action) {
        return new EpbsFuture<>(future.thenAcceptAsync(action, executor()));
    }

    public EpbsFuture<Void> thenRun(Runnable action) {
        return new EpbsFuture<>(future.thenRun(action));
    }

    public EpbsFuture<T> exceptionally(Function<Throwable, ? extends T> fn) {
        return new EpbsFuture<>(future.exceptionally(fn));
    }
}
