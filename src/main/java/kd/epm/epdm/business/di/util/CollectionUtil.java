/*
 * Treats a null collection and one of size zero alike as empty.
 */
package kd.epm.epdm.business.di.util;

import java.util.Collection;

public class CollectionUtil {
    public static boolean isEmpty(Collection collection) {
        return collection == null || collection.size() == 0;
    }
}
