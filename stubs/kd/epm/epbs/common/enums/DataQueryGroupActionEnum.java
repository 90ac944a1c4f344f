// Stand-in for the EPM base module's DataQueryGroupActionEnum: aggregate functions of a grouped data query.
package kd.epm.epbs.common.enums;

public enum DataQueryGroupActionEnum {
    SUM,
    MAX,
    MIN,
    COUNT;

    /** The action of a name (any case); null when unknown. */
    public static DataQueryGroupActionEnum get(String action) {
        if (action == null) {
            return null;
        }
        for (DataQueryGroupActionEnum e : values()) {
            if (e.name().equalsIgnoreCase(action.trim())) {
                return e;
            }
        }
        return null;
    }

    /** Whether the action only applies to numeric fields. */
    public static boolean isNeedNumberType(String action) {
        return get(action) == SUM;
    }
}
