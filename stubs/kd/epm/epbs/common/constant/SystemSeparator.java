// Stand-in for the EPM base module's SystemSeparator: separator characters used inside stored values.
package kd.epm.epbs.common.constant;

public class SystemSeparator {

    /** Separates the property list from the value in a full-text "ftlike" filter value. */
    public static final char S_SPLIT = '#';

    private SystemSeparator() {
    }
}
