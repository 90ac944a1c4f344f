// Stand-in for the EPBS base module's LongUtil: long conversion and ceiling division.
package kd.epm.epbs.common.util;

public final class LongUtil {

    private LongUtil() {
    }

    /** The value as a long; null, blank or non-numeric values give 0. */
    public static long toLong(Object o) {
        return D.l(o);
    }
}
