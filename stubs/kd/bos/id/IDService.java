// Stand-in for the Cosmic platform's IDService: the id service; it draws from the one counter of ID.
package kd.bos.id;

public final class IDService {
    private static final IDService INSTANCE = new IDService();

    private IDService() {
    }

    public static IDService get() {
        return INSTANCE;
    }

    public long genLongId() {
        return ID.genLongId();
    }
}
