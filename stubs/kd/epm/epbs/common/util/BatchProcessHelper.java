// Stand-in for the EPBS base module's BatchProcessHelper: processes a list in fixed-size batches.
package kd.epm.epbs.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

public final class BatchProcessHelper {

    /** Kind of work a batch does. Batches run in the caller's thread (and transaction) either way. */
    public enum Scene {
        IO, CPU
    }

    private BatchProcessHelper() {
    }

    /** Hands the list to the consumer in consecutive sub-lists of at most batchSize elements. */
    public static <T> void batchConsume(List<T> data, int batchSize, Consumer<List<T>> consumer) {
        if (data == null || data.isEmpty()) {
            return;
        }
        int size = Math.max(batchSize, 1);
        for (int from = 0; from < data.size(); from += size) {
            consumer.accept(new ArrayList<>(data.subList(from, Math.min(from + size, data.size()))));
        }
    }

    /**
     * Applies the function to consecutive batches and concatenates the results. Lists not longer than
     * {@code singleBatchLimit} go in one batch; a failing batch is tried again up to {@code retries} times.
     */
    public static <T, R> List<R> batchHandle(List<T> data, int batchSize, int singleBatchLimit,
                                             Function<List<T>, List<R>> function, int retries, Scene scene) {
        if (data == null || data.isEmpty()) {
            return Collections.emptyList();
        }
        int size = data.size() <= singleBatchLimit ? data.size() : Math.max(batchSize, 1);
        List<R> result = new ArrayList<>(data.size());
        for (int from = 0; from < data.size(); from += size) {
            List<T> batch = data.subList(from, Math.min(from + size, data.size()));
            for (int attempt = 0; ; attempt++) {
                try {
                    List<R> r = function.apply(batch);
                    if (r != null) {
                        result.addAll(r);
                    }
                    break;
                } catch (RuntimeException e) {
                    if (attempt >= retries) {
                        throw e;
                    }
                }
            }
        }
        return result;
    }
}
