// Stand-in for the Cosmic platform's ID: the one id counter of the host.
package kd.bos.id;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

public final class ID {
    private static final long FIRST = 1_000_000_000_000L;
    private static final AtomicLong NEXT = new AtomicLong(FIRST);

    private ID() {
    }

    public static long genLongId() {
        // A plain counter from 10^12 here, unlike the platform's distributed id generator.
        return NEXT.getAndIncrement();
    }

    public static long[] genLongIds(int count) {
        long[] ids = new long[Math.max(count, 0)];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = genLongId();
        }
        return ids;
    }

    public static String genStringId() {
        return Long.toString(genLongId(), 36).toUpperCase(Locale.ROOT);
    }

    /** Host-internal: starts the counter anew (used by HostStore.reset). */
    public static void reset() {
        NEXT.set(FIRST);
    }
}
