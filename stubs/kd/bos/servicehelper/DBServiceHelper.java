// Stand-in for the Cosmic platform's DBServiceHelper: global ids from the host's one id counter.
package kd.bos.servicehelper;

import kd.bos.id.ID;

public final class DBServiceHelper {
    private DBServiceHelper() {
    }

    public static long genGlobalLongId() {
        return ID.genLongId();
    }
}
