// Stand-in for the Cosmic platform's QFilterHint: how a like filter's value is matched (starts with, contains, ...).
package kd.bos.orm.query;

public enum QFilterHint {
    STARTWITH, ENDWITH, CONTAINS, NOT_CONTAINS;

    /** The like pattern for a plain value under this hint. */
    public String pattern(String value) {
        if (value == null || value.contains("%")) {
            return value;
        }
        switch (this) {
            case STARTWITH:
                return value + "%";
            case ENDWITH:
                return "%" + value;
            default:
                return "%" + value + "%";
        }
    }
}
