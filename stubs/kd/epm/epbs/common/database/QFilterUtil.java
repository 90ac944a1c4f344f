// Stand-in for the EPBS base module's QFilterUtil: QFilter to SQL where text, and small filter helpers.
package kd.epm.epbs.common.database;

import java.util.Collection;
import java.util.List;

import kd.bos.orm.query.QFilter;

public final class QFilterUtil {

    private QFilterUtil() {
    }

    /**
     * The filter (with its nested and/or filters) as a SQL condition without WHERE. Values are written into the
     * text as SQL literals, so nothing is added to {@code vars}; {@code useParams} is accepted for compatibility.
     */
    @SuppressWarnings("rawtypes")
    public static String toString(boolean useParams, QFilter filter, List vars) {
        return filter == null ? EpdmWhere.DEFAULT_CONDITION : filter.toString();
    }

    /** The collected values, in placeholder order. */
    @SuppressWarnings("rawtypes")
    public static Object[] getVars(List vars) {
        return vars == null ? new Object[0] : vars.toArray();
    }

    /** Whether the collection holds the name, ignoring case. */
    public static boolean contains(Collection<String> names, String name) {
        if (names == null || name == null) {
            return false;
        }
        for (String n : names) {
            if (name.equalsIgnoreCase(n)) {
                return true;
            }
        }
        return false;
    }
}
