// Stand-in for the EPBS base module's IDUtils: id conversions and "empty id" checks (null or 0).
package kd.epm.epbs.common.util;

public final class IDUtils {

    private IDUtils() {
    }

    /** The id as a Long; null, blank or non-numeric values give 0. */
    public static Long toLong(Object id) {
        return D.l(id);
    }

    /** The id as a Long, never null: null or blank values give 0 (callers compare it with 0L and unbox it). */
    public static Long toLong2(Object id) {
        if (id == null || id.toString().trim().isEmpty()) {
            return 0L;
        }
        return D.l(id);
    }

    public static String toString(Object id) {
        return id == null ? "" : D.s(id);
    }

    /** True when the id is null, blank or zero. */
    public static boolean isNull(Object id) {
        if (id == null) {
            return true;
        }
        if (id instanceof Number) {
            return ((Number) id).longValue() == 0L;
        }
        String s = id.toString().trim();
        return s.isEmpty() || "0".equals(s);
    }

    public static boolean isNotNull(Object id) {
        return !isNull(id);
    }

    public static boolean isEmptyLong(Long id) {
        return id == null || id == 0L;
    }

    public static boolean isNotEmptyLong(Long id) {
        return !isEmptyLong(id);
    }

    public static boolean isEmptyObj(Object id) {
        return isNull(id);
    }
}
