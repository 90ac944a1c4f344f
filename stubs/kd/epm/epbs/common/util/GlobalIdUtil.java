// Stand-in for the EPBS base module's GlobalIdUtil: global ids from the platform's one id counter.
package kd.epm.epbs.common.util;

import kd.bos.id.ID;

public final class GlobalIdUtil {

    private GlobalIdUtil() {
    }

    public static long genGlobalLongId() {
        return ID.genLongId();
    }

    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[Math.max(count, 0)];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ID.genLongId();
        }
        return ids;
    }

    public static String genStringId() {
        return String.valueOf(ID.genLongId());
    }
}
