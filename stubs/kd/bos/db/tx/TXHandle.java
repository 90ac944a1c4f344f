// Stand-in for the Cosmic platform's TXHandle: a transaction scope; the stand-in's SQL autocommits, so it only records rollback requests.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    private final String propagation;
    private boolean rollback;

    TXHandle(String propagation) {
        this.propagation = propagation;
    }

    /** Marks the scope for rollback (the stand-in host has already committed each statement). */
    public void markRollback() {
        rollback = true;
    }

    public void commit() {
        // every statement was committed when it ran
    }

    @Override
    public void close() {
        // nothing is held open
    }
}
