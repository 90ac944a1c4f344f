// Stand-in for the EPBS platform utilities: run code in a transaction, under a distributed lock, or ignoring its errors.
package kd.epm.epbs.business.utils;

import java.util.function.Consumer;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;

public class PlatUtil {

    /** Runs the action in the current (or a new) transaction; an exception rolls it back and is rethrown. */
    public static void executeWithTX(Consumer<TXHandle> action) {
        run(TX.required(), action);
    }

    /** Runs the action in a new transaction; an exception rolls it back and is rethrown. */
    public static void executeWithTXNew(Consumer<TXHandle> action) {
        run(TX.requiresNew(), action);
    }

    private static void run(TXHandle tx, Consumer<TXHandle> action) {
        try (TXHandle h = tx) {
            try {
                action.accept(h);
            } catch (RuntimeException | Error e) {
                h.markRollback();
                throw e;
            }
        }
    }

    /** Runs the action and ignores what it throws. */
    public static void executeIgoredExc(Consumer<TXHandle> action) {
        try {
            action.accept(null);
        } catch (RuntimeException e) {
            // ignored on purpose
        }
    }

    /** Runs the action holding the lock (waiting up to timeout ms); when the lock is busy, throws if asked to, else skips. */
    public static void tryDLock(String key, String description, boolean throwWhenLocked, long timeout, Consumer<DLock> action) {
        try (DLock lock = DLock.create(key, description)) {
            if (lock.tryLock(timeout)) {
                action.accept(lock);
            } else if (throwWhenLocked) {
                throw new KDBizException(String.format("%s is running, please try again later.", description));
            }
        }
    }
}
