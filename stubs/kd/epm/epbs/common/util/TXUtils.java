// Stand-in for the EPBS base module's TXUtils: runs a block inside a platform transaction, rolling back on failure.
package kd.epm.epbs.common.util;

import java.util.function.Consumer;
import java.util.function.Function;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

public final class TXUtils {

    private TXUtils() {
    }

    public static void required(Consumer<TXHandle> action) {
        try (TXHandle tx = TX.required()) {
            run(tx, action);
        }
    }

    public static void requiresNew(Consumer<TXHandle> action) {
        try (TXHandle tx = TX.requiresNew()) {
            run(tx, action);
        }
    }

    public static <T> T requiresNewFunc(Function<TXHandle, T> action) {
        try (TXHandle tx = TX.requiresNew()) {
            try {
                return action.apply(tx);
            } catch (RuntimeException | Error e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    private static void run(TXHandle tx, Consumer<TXHandle> action) {
        try {
            action.accept(tx);
        } catch (RuntimeException | Error e) {
            tx.markRollback();
            throw e;
        }
    }
}
