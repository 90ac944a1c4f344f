// Stand-in for the EPBS base module's ArrayUtils: null-safe array checks.
package kd.epm.epbs.common.util;

public final class ArrayUtils {

    private ArrayUtils() {
    }

    public static <T> boolean isEmpty(T[] array) {
        return array == null || array.length == 0;
    }

    public static <T> boolean isNotEmpty(T[] array) {
        return !isEmpty(array);
    }
}
